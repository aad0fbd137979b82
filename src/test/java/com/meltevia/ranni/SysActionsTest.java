/*
 * Each action of SysActions, sent through MainActivity: the command goes in as intent
 * extras, the JSON is read off the screen, and the host's state is checked.
 */
package com.meltevia.ranni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Drives each command of SysActions through the real MainActivity: a helper starts the activity
 * once with the command as "action" and "param" extras, then sends every later command as a new
 * intent to that same instance, and reads the JSON reply from the TextView placed as the content
 * view. Other helpers seed the host first (a camera, installed launcher apps, a sticky battery
 * broadcast), and the tests then check both the reply and the host state it left, such as the
 * started Intent, window brightness, stream volume, torch mode or vibration length.
 */
@RunWith(RobolectricTestRunner.class)
public class SysActionsTest {

    /**
     * Host-side context used to seed and read system services and the package manager that the app
     * uses.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Null until the first command in a test; JUnit makes a fresh test instance per method, so
     * each test starts its own activity.
     */
    private ActivityController<MainActivity> app;

    /** Sends one command to the app (started once, then by new intents) and returns the shown JSON. */
    private String run(String action, String param) {
        Intent in = new Intent().putExtra("action", action).putExtra("param", param);
        // Later commands go through newIntent rather than a new build, so onNewIntent runs and the
        // one SysActions keeps state such as the torch toggle.
        if (app == null) app = Robolectric.buildActivity(MainActivity.class, in).setup();
        else app.newIntent(in);
        // The activity sets a bare TextView as its content, so it is the first child of the
        // content frame.
        ViewGroup content = app.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /**
     * Builds the exact success JSON text; messages with characters the app escapes (such as
     * slashes) must be passed already escaped.
     */
    private static String ok(String msg) { return "{\"ok\":true,\"msg\":\"" + msg + "\"}"; }
    private static String err(String msg) { return "{\"ok\":false,\"msg\":\"" + msg + "\"}"; }

    /**
     * Takes the next started activity off the shadow's queue, so calling it again returns the
     * following one, or null.
     */
    private Intent started() { return shadowOf(app.get()).getNextStartedActivity(); }

    private CameraManager addCamera() {
        CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        // Without this camera "0" the torch action has no flash to use, which torchWithoutCamera
        // relies on.
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        return cm;
    }

    private int musicVolume() {
        return ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void install(String pkg, String label) throws Exception {
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // The label is set on the returned info and written back with addOrUpdateActivity, so the
        // package manager reports it for this component.
        ActivityInfo ai = spm.addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        spm.addOrUpdateActivity(ai);
        // A MAIN/LAUNCHER filter makes the activity show up to launcher queries, which is how
        // installed apps are found here.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, f);
    }

    private void battery(int level, int scale, int status) {
        // Sticky, so the last battery intent stays stored and can be read after it was sent;
        // without one the battery action errors.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    // ── each action ──

    @Test public void home() {
        assertEquals(ok("桌面"), run("home", null));
        Intent in = started();
        assertEquals(Intent.ACTION_MAIN, in.getAction());
        assertTrue(in.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test public void torch() throws Exception {
        CameraManager cm = addCamera();
        assertEquals(ok("on"), run("torch", "on"));
        assertTrue(shadowOf(cm).getTorchMode("0"));
    }

    @Test public void bright() {
        assertEquals(ok(""), run("bright", "max"));
        // 1f is full brightness; after auto the window value is -1f, meaning no override.
        assertEquals(1f, app.get().getWindow().getAttributes().screenBrightness, 0f);
        run("bright", "auto");
        assertEquals(-1f, app.get().getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test public void volume() {
        // The stream maximum here is 15, so max maps to index 15 and a reply of 100 percent.
        assertEquals(ok("100"), run("volume", "max"));
        assertEquals(15, musicVolume());
    }

    @Test public void openApp() throws Exception {
        install("com.example.notes", "Notes");
        assertEquals(ok("Notes"), run("open_app", "notes"));
        assertEquals("com.example.notes.Main", started().getComponent().getClassName());
    }

    @Test public void openUrl() {
        // The padded input is trimmed and given an https scheme; the reply's slashes come back
        // JSON-escaped as \/.
        assertEquals(ok("https:\\/\\/example.com"), run("open_url", " example.com "));
        Intent in = started();
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertEquals("https://example.com", in.getDataString());
    }

    @Test public void settings() {
        assertEquals(ok("无线网"), run("settings", "wifi"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        assertEquals(ok("设置"), run("settings", "nothing"));
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
    }

    @Test public void camera() {
        assertEquals(ok("相机"), run("camera", null));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started().getAction());
    }

    @Test public void alarm() {
        // The hour is zero-padded in the reply, so 7:30 reads back as 07:30.
        assertEquals(ok("07:30"), run("alarm", "7:30"));
        Intent in = started();
        assertEquals(AlarmClock.ACTION_SET_ALARM, in.getAction());
        assertEquals(7, in.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, in.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }

    @Test public void dialer() {
        assertEquals(ok("拨号"), run("dialer", "+1 (555) 01"));
        Intent in = started();
        assertEquals(Intent.ACTION_DIAL, in.getAction());
        // Only the plus sign and digits are kept: +1 (555) 01 becomes tel:+155501.
        assertEquals("tel:+155501", in.getDataString());
    }

    @Test public void vibrate() {
        assertEquals(ok(""), run("vibrate", null));
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(60, shadowOf(v).getMilliseconds());
    }

    /** The app's own label comes from the compiled manifest, so this also proves that it is loaded. */
    @Test public void apps() throws Exception {
        install("com.example.notes", "Notes");
        String msg = run("apps", null);
        assertTrue(msg, msg.contains("Ranni") && msg.contains("Notes") && msg.contains("、"));
    }

    @Test public void battery() {
        battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        // Level 45 on scale 50 gives 45*100/50 = 90 percent, and charging status adds |1.
        assertEquals(ok("90|1"), run("battery", null));
    }

    // ── edge cases and errors ──

    @Test public void unknownAndMissingAction() {
        assertEquals(err("不认得这个指令"), run("fly", null));
        // A missing action gets its own error, separate from an unknown action name.
        assertEquals(err("空指令"), run(null, null));
    }

    @Test public void torchToggleIsKeptAcrossCommands() {
        CameraManager cm = addCamera();
        run("torch", "on");
        // An empty param and "toggle" both flip the state left by the previous command, off after
        // on and then on again.
        assertEquals(ok("off"), run("torch", ""));
        assertEquals(false, shadowOf(cm).getTorchMode("0"));
        assertEquals(ok("on"), run("torch", "toggle"));
    }

    @Test public void torchWithoutCamera() {
        assertEquals(err("找不到闪光灯"), run("torch", "on"));
    }

    @Test public void volumePercentIsMappedAndClamped() {
        // 50% of 15 is 7.5 and gives index 7; the reply is then 7*100/15 = 46, rounded down.
        assertEquals(ok("46"), run("volume", "set:50"));
        assertEquals(7, musicVolume());
        // Out-of-range percents are clamped, 150 to 100 and -10 to 0.
        assertEquals(ok("100"), run("volume", "set:150"));
        assertEquals(ok("0"), run("volume", "set:-10"));
        assertEquals(0, musicVolume());
        assertEquals(err("音量数值不对"), run("volume", "set:loud"));
        run("volume", "set:100");
        // From index 15, one step down is 14, reported as 14*100/15 = 93.
        assertEquals(ok("93"), run("volume", "down"));
    }

    @Test public void openAppKnownNameTable() throws Exception {
        install("com.tencent.mm", "WeChat");
        assertEquals(ok("微信"), run("open_app", "微信"));
        assertEquals("com.tencent.mm", started().getComponent().getPackageName());
    }

    @Test public void openAppScoreTiers() throws Exception {
        install("com.example.map", "Roads");
        install("com.example.atlas", "Mapbox");
        install("com.example.qq", "QQ音乐");
        install("com.example.long", "我的本地音乐播放器");
        // Both a label containing "map" and the package name com.example.map match; the label
        // match wins.
        assertEquals(ok("Mapbox"), run("open_app", "map"));
        // A query matching only the package name still finds the app with that package.
        assertEquals(ok("Roads"), run("open_app", "example.map"));
        // Both labels contain the query; the shorter label is expected to win.
        assertEquals(ok("QQ音乐"), run("open_app", "音乐"));
    }

    @Test public void openAppNoMatchAndEmpty() throws Exception {
        install("com.example.notes", "Notes");
        assertEquals(err("没找到「zzz」"), run("open_app", "zzz"));
        assertEquals(err("没说要开哪个"), run("open_app", " "));
    }

    @Test public void alarmForms() {
        assertEquals(ok("07:00"), run("alarm", "7"));
        assertEquals(0, started().getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        // Hour 24 is out of range, while text that is not a number gives a different error.
        assertEquals(err("时间不对"), run("alarm", "24:00"));
        assertEquals(err("时间没听清"), run("alarm", "seven"));
        // An empty time opens the alarm list instead of setting an alarm.
        assertEquals(ok("闹钟"), run("alarm", ""));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started().getAction());
    }

    @Test public void batteryNotChargingAndNoBroadcast() {
        assertEquals(err("读不到电量"), run("battery", null));
        battery(30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Level 30 on scale 100 is 30 percent, and discharging gives |0.
        assertEquals(ok("30|0"), run("battery", null));
    }
}
