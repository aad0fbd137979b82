/*
 * Runs phone actions requested by name and reports each outcome as a JSON string with an ok flag
 * and a msg text. exec trims the parameter, picks a handler by action name, and turns any
 * exception thrown there into an error result. Handlers either read or change state through system
 * services (torch, volume, battery, installed apps, window brightness) or build an Intent and pass
 * it to launch. launch queues the start on the UI thread and reports success at once. The only
 * state kept between calls is the camera service and the last torch state set here.
 */
package com.meltevia.ranni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONObject;

/**
 * SysActions — 原生系统动作。
 *
 * exec 按动作名分发到各个方法，返回 JSON 结果。
 *
 * 全部靠系统 intent 或硬件，没 root 也能做的范围。
 */
public class SysActions {

    /**
     * Used for system services, the package manager, the window and the UI thread, so every
     * handler needs this instance to stay alive.
     */
    private final Activity act;
    private final CameraManager cam;
    /**
     * Tracks only what torch last set through this object, not the real flash state, so a bare
     * toggle flips from this value.
     */
    private boolean torchOn = false;

    public SysActions(Activity act) {
        this.act = act;
        this.cam = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
    }

    /** 返回带 ok 状态的 JSON 结果 */
    private String ok() { return ok(""); }
    /**
     * A null msg becomes an empty string; the literal fallback keeps the return value valid JSON
     * even if building the object throws.
     */
    private String ok(String msg) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("msg", msg == null ? "" : msg);
            return r.toString();
        } catch (Exception e) { return "{\"ok\":true,\"msg\":\"\"}"; }
    }
    /**
     * Mirrors ok with ok=false; a null message falls back to the generic failure text.
     */
    private String err(String m) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", false);
            r.put("msg", m == null ? "失败" : m);
            return r.toString();
        } catch (Exception e) { return "{\"ok\":false,\"msg\":\"失败\"}"; }
    }

    /** 执行；返回 JSON: {"ok":true,"msg":"..."} 或 {"ok":false,"msg":"..."} */
    public String exec(String action, String param) {
        // Handlers can rely on a non-null action and, after the next line, on a non-null trimmed
        // parameter, so they test only for emptiness.
        if (action == null) return err("空指令");
        String p = param == null ? "" : param.trim();
        try {
            switch (action) {
                case "home":     return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "桌面");
                case "torch":    return torch(p);
                case "bright":   return brightness(p);
                case "volume":   return volume(p);
                case "open_app": return openApp(p);
                case "open_url": return openUrl(p);
                case "settings": return openSettings(p);
                case "camera":   return launch(new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), "相机");
                case "alarm":    return alarm(p);
                case "dialer":   return dialer(p);
                case "vibrate":  return vibrate();
                case "apps":     return listApps();
                case "battery":  return battery();
                default:         return err("不认得这个指令");
            }
        } catch (Exception e) {
            // A null exception message comes out as the text "null", because String.valueOf turns
            // null into that word.
            return err(String.valueOf(e.getMessage()));
        }
    }

    // ── 打开应用 ──
    private String openApp(String target) {
        if (target.isEmpty()) return err("没说要开哪个");
        PackageManager pm = act.getPackageManager();

        // 已知中文/常用名 → 包名
        String low = target.toLowerCase().trim();
        // The whole lowercased query must equal a table key. If the mapped package is not
        // installed, its launch intent is null and the search falls through to the label scan
        // below.
        for (String[] it : KNOWN_PKG) {
            if (it[0].equals(low)) {
                Intent in = pm.getLaunchIntentForPackage(it[1]);
                if (in != null) { in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); return launch(in, target); }
            }
        }

        // 扫已装应用：匹配应用名，选得分最高的
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
        if (apps == null || apps.isEmpty()) return err("看不了应用列表");

        // A bestScore of 0 means no candidate yet; an app that scores 0 can never win, so best
        // stays null when nothing matches.
        ResolveInfo best = null; int bestScore = 0; String bestLabel = "";
        for (ResolveInfo ri : apps) {
            String label = String.valueOf(ri.loadLabel(pm)).toLowerCase().trim();
            String pkg   = ri.activityInfo.packageName.toLowerCase();
            int score = 0;
            // Tiers go from exact label (100) down to a package-name substring (20). For example,
            // the query "音乐" against the label "qq音乐" is a contained match, and the label is no
            // more than 3 chars longer (4 <= 2+3), so it scores 55. The length >= 2 guard keeps an
            // empty or one-char label from prefix-matching every query.
            if (label.equals(low))                         score = 100;
            else if (pkg.equals(low))                      score = 95;
            else if (label.startsWith(low))                score = 85;
            else if (low.startsWith(label) && label.length() >= 2) score = 70;
            else if (label.contains(low) && label.length() <= low.length() + 3) score = 55;
            else if (label.contains(low))                  score = 35;
            else if (pkg.contains(low))                    score = 20;
            // Strict > keeps the first app found among equal scores, and an exact label match
            // stops the scan. The stored label keeps its original case for the reply.
            if (score > bestScore) { bestScore = score; best = ri; bestLabel = String.valueOf(ri.loadLabel(pm)); if (score == 100) break; }
        }
        if (best == null) return err("没找到「" + target + "」");
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(best.activityInfo.packageName, best.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same fire-and-forget start as launch: a start failure is swallowed, and ok with the
        // label is returned anyway.
        act.runOnUiThread(() -> { try { act.startActivity(in); } catch (Exception ignored) {} });
        return ok(bestLabel);
    }

    // 常见中文/英文名→包名
    private static final String[][] KNOWN_PKG = {
        {"微信","com.tencent.mm"},{"wechat","com.tencent.mm"},
        {"qq","com.tencent.mobileqq"},{"企业微信","com.tencent.wework"},
        {"支付宝","com.eg.android.AlipayGphone"},{"淘宝","com.taobao.taobao"},
        {"天猫","com.tmall.wireless"},{"京东","com.jingdong.app.mall"},
        {"拼多多","com.xunmeng.pinduoduo"},{"抖音","com.ss.android.ugc.aweme"},
        {"快手","com.smile.gifmaker"},{"b站","tv.danmaku.bili"},{"bilibili","tv.danmaku.bili"},{"哔哩哔哩","tv.danmaku.bili"},
        {"微博","com.sina.weibo"},{"小红书","com.xingin.xhs"},{"知乎","com.zhihu.android"},
        {"豆瓣","com.douban.frodo"},{"网易云","com.netease.cloudmusic"},{"网易云音乐","com.netease.cloudmusic"},
        {"qq音乐","com.tencent.qqmusic"},{"酷狗","com.kugou.android"},
        {"高德","com.autonavi.minimap"},{"高德地图","com.autonavi.minimap"},{"百度地图","com.baidu.BaiduMap"},
        {"美团","com.sankuai.meituan"},{"饿了么","me.ele"},{"携程","ctrip.android.view"},
        {"12306","com.MobileTicket"},{"钉钉","com.alibaba.android.rimet"},{"飞书","com.ss.android.lark"},
        {"chrome","com.android.chrome"},{"edge","com.microsoft.emmx"},{"github","com.github.android"},
        {"steam","com.valvesoftware.android.steam.community"},
        {"剪映","com.lemon.lv"},{"原神","com.miHoYo.Yuanshen"},{"三角洲","com.tencent.tmgp.dfm"},
        {"设置","com.android.settings"},{"相机","com.hihonor.camera"},
    };

    // ── 打开网址 ──
    private String openUrl(String url) {
        if (url.isEmpty()) return err("没给网址");
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch(in, url);
    }

    // ── 系统设置 ──
    private String openSettings(String target) {
        Intent in;
        // An unknown or empty target opens the main settings screen. The label switch below must
        // list the same keys, or the reply text falls back to the generic name.
        switch (target) {
            case "wifi":      in = new Intent(Settings.ACTION_WIFI_SETTINGS); break;
            case "bluetooth": in = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS); break;
            case "display":   in = new Intent(Settings.ACTION_DISPLAY_SETTINGS); break;
            case "sound":     in = new Intent(Settings.ACTION_SOUND_SETTINGS); break;
            case "apps":      in = new Intent(Settings.ACTION_APPLICATION_SETTINGS); break;
            case "battery":   in = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY); break;
            case "storage":   in = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS); break;
            case "data":      in = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS); break;
            default:          in = new Intent(Settings.ACTION_SETTINGS); break;
        }
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String label = "设置";
        switch (target) {
            case "wifi": label = "无线网"; break;
            case "bluetooth": label = "蓝牙"; break;
            case "display": label = "显示"; break;
            case "sound": label = "声音"; break;
            case "apps": label = "应用"; break;
            case "battery": label = "电池"; break;
            case "storage": label = "存储"; break;
            case "data": label = "流量"; break;
        }
        return launch(in, label);
    }

    // ── 手电筒 ──
    private String torch(String state) {
        if (cam == null) return err("没有可用的灯");
        boolean target;
        // Any state other than "on" or "off", including empty, toggles from torchOn.
        if ("off".equals(state)) { target = false; }
        else if ("on".equals(state)) { target = true; }
        else { target = !torchOn; }
        String camId = null;
        try {
            // Always uses the first id the camera service lists. A failed listing is treated the
            // same as an empty one.
            String[] ids = cam.getCameraIdList();
            if (ids != null && ids.length > 0) camId = ids[0];
        } catch (Exception ignored) {}
        if (camId == null) return err("找不到闪光灯");
        try {
            cam.setTorchMode(camId, target);
            // torchOn is updated only after setTorchMode returns without throwing, so a failure
            // leaves the toggle state unchanged.
            torchOn = target;
            return ok(target ? "on" : "off");
        } catch (Exception e) {
            return err("灯打不开");
        }
    }

    // ── 音量 ──
    private String volume(String state) {
        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return err("没有音频服务");
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (state.startsWith("set:")) {
            try {
                int pct = Integer.parseInt(state.substring(4));
                // The parameter is a percent mapped onto the stream's index range and clamped.
                // With max 15, "set:50" gives 750/100 = 7, "set:150" gives 22 clamped to 15, and
                // "set:-10" gives -1 clamped to 0.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, pct * max / 100)), AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) { return err("音量数值不对"); }
        } else if ("mute".equals(state) || "0".equals(state)) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        } else if ("max".equals(state)) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_SHOW_UI);
        } else if ("down".equals(state)) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else {
            // Any unrecognised state, including empty, raises the volume by one step.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
        int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Reports the resulting volume as a percent, so 7 of 15 gives 46. A zero max yields 0
        // instead of dividing by zero.
        return ok(String.valueOf(max > 0 ? cur * 100 / max : 0));
    }

    // ── 亮度（当前窗口，0~1，-1 为跟随系统）──
    private String brightness(String state) {
        act.runOnUiThread(() -> {
            WindowManager.LayoutParams lp = act.getWindow().getAttributes();
            // A negative value means the window follows system brightness, so steps start from
            // 0.5. For example, "up" then gives 0.68. Because target falls back to cur, an
            // unrecognised state while following the system writes 0.5.
            float cur = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
            float target;
            if ("up".equals(state)) target = Math.min(1f, cur + 0.18f);
            else if ("down".equals(state)) target = Math.max(0.06f, cur - 0.18f);
            else if ("max".equals(state)) target = 1f;
            else if ("min".equals(state)) target = 0.06f;
            else if ("auto".equals(state)) target = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            else target = cur;
            lp.screenBrightness = target;
            act.getWindow().setAttributes(lp);
        });
        // Returns before the UI-thread change has run, so ok does not confirm the new brightness.
        return ok();
    }

    // ── 定闹钟 ──
    private String alarm(String timeStr) {
        if (timeStr.isEmpty()) {
            // 没时间就开闹钟 app 让用户手动定
            Intent in = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            return launch(in, "闹钟");
        }
        int h, m;
        try {
            // "7" gives 07:00 and "7:30" gives 07:30. Parts after the second are ignored, and a
            // non-number throws and becomes the error reply.
            String[] parts = timeStr.split(":");
            h = Integer.parseInt(parts[0]);
            m = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (Exception e) { return err("时间没听清"); }
        if (h < 0 || h > 23 || m < 0 || m > 59) return err("时间不对");
        Intent in = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, h)
                .putExtra(AlarmClock.EXTRA_MINUTES, m)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch(in, String.format("%02d:%02d", h, m));
    }

    // ── 电池 ──
    private String battery() {
        IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver reads the sticky battery broadcast without registering anything, so
        // nothing has to be unregistered.
        Intent it = act.registerReceiver(null, f);
        if (it == null) return err("读不到电量");
        int level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Level is scaled to a percent, so level 45 on scale 50 gives 90. A missing level (-1 on
        // scale 100) reports -1. The reply is "percent|flag", where 1 means charging or full.
        int pct = scale > 0 ? level * 100 / scale : -1;
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        return ok(pct + (charging ? "|1" : "|0"));
    }

    // ── 拨电 ──
    private String dialer(String num) {
        Intent in;
        // ACTION_DIAL only fills in the dialer; the user still places the call. The number keeps
        // digits and + only, so "+1 (555) 01" becomes "+155501".
        if (num == null || num.isEmpty()) {
            in = new Intent(Intent.ACTION_DIAL);
        } else {
            // 只留数字和 +
            String clean = num.replaceAll("[^0-9+]", "");
            in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + clean));
        }
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch(in, "拨号");
    }

    // ── 震动 ──
    private String vibrate() {
        Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return err("没有震动");
        // A fixed 60 ms pulse.
        v.vibrate(60);
        return ok();
    }

    // ── 列已装应用 ──
    private String listApps() {
        PackageManager pm = act.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (ResolveInfo ri : apps) {
            if (n > 0) sb.append("、");
            sb.append(ri.loadLabel(pm));
            // Stops after 60 labels, joined by "、", in the order the package manager returns them.
            if (++n >= 60) break; // 最多列 60 个
        }
        return ok(sb.toString());
    }

    /** 在 UI 线程启动 Activity，返回 label */
    private String launch(Intent in, String label) {
        // Returns ok before the activity starts, and start failures are swallowed, so ok only
        // means the intent was queued.
        act.runOnUiThread(() -> { try { act.startActivity(in); } catch (Exception ignored) {} });
        return ok(label);
    }
}
