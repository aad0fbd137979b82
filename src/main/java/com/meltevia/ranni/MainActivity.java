/*
 * The app's only screen. It keeps one SysActions for its whole life, runs the command carried by the
 * Intent that started it and by each later one (singleTop), and shows the JSON result.
 */
package com.meltevia.ranni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

    /** One instance, so torch's bare toggle flips from the state the last command set. */
    private SysActions sys;
    private TextView out;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        sys = new SysActions(this);
        out = new TextView(this);
        setContentView(out);
        run(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        run(intent);
    }

    /** 取 intent 的 action/param 执行，显示 JSON 结果 */
    private void run(Intent in) {
        out.setText(sys.exec(in.getStringExtra("action"), in.getStringExtra("param")));
    }
}
