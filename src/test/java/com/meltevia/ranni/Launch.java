/*
 * The app's start in the Robolectric host: mvn -q test -Dtest=Launch -Daction=ACTION -Dparam=PARAM.
 * Starts MainActivity with those extras, prints the text the screen shows and, if the app started
 * an Intent, that Intent.
 */
package com.meltevia.ranni;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Intent in = new Intent().putExtra("action", System.getProperty("action"))
                .putExtra("param", System.getProperty("param"));
        MainActivity act = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        ViewGroup content = act.findViewById(android.R.id.content);
        System.out.println(((TextView) content.getChildAt(0)).getText());
        Intent started = shadowOf(act).getNextStartedActivity();
        if (started != null) System.out.println(started.toUri(0));
    }
}
