/*
 * Routes spoken command text to device actions for a TV-style box, but only when the current
 * customer id is one of two fixed values. The caller gets the singleton with getInstance and
 * passes each recognized phrase to execute, which returns false at once unless the constructor set
 * the static enabled flag. handleCommand matches the phrase against fixed words: some launch apps
 * or settings screens and the volume words go to adjustVolume. Volume changes leave the process as
 * broadcasts carrying a custom URI. Most launchers check that their package exists and show a
 * toast when it does not.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.device.SystemHelper;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class VoiceCommandHandler2 {
    private String TAG = "XmController";
    private Context context;
    private String customerId;
    private static VoiceCommandHandler2 instance;
    // Only set for the customer ids checked in the constructor
    private static boolean enabled = false;

    /**
     * Reads the customer id once, so a later change in CustomerController is not seen by this
     * instance. Both enabled and the square-dance branch in handleCommand depend on this stored
     * value.
     */
    private VoiceCommandHandler2(Context context) {
        this.context = context;
        MyLog.d(TAG, "init instance");
        this.customerId = CustomerController.getInstance(this.context).getCustomerId();
        if (!TextUtils.isEmpty(this.customerId) && (this.customerId.equals("080260") || this
            .customerId.equals("080264"))) {
            enabled = true;
        }
    }

    /**
     * Creates the instance lazily on the first call. The context passed on that first call is kept
     * for good, and contexts passed on later calls are ignored.
     */
    public static VoiceCommandHandler2 getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceCommandHandler2(context);
        }
        return instance;
    }

    private boolean sendAction(Context context, String action) {
        try {
            MyLog.d(TAG, "control action:" + action);
            Intent intent = new Intent();
            String url = "leishikge://?action=" + action;
            intent.setAction("com.thunder.ktvplayer.VOICE_ACTION");
            intent.putExtra("uri", url);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the same broadcast as sendAction but with a fixed set_volume action and the level in
     * m0; for example, 30 gives "...?action=set_volume&m0=30". The number goes out as given, with
     * no range check here.
     */
    private boolean sendVolume(Context context, int volume) {
        try {
            MyLog.d(TAG, "set volume:" + volume);
            Intent intent = new Intent();
            String url = "leishikge://?action=set_volume&m0=" + volume;
            intent.setAction("com.thunder.ktvplayer.VOICE_ACTION");
            intent.putExtra("uri", url);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries two launcher packages in turn. A failed startActivity is swallowed so the second
     * candidate still gets a chance, and the toast appears only when neither one could be started.
     */
    private boolean openAppList() {
        if (BaseUtils.checkPackageInstalled(context, "com.konka.applist")) {
            try {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName(
                    "com.konka.applist",
                    "com.konka.applist.activitys.MainActivity");
                intent.setComponent(componentName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
        }
        if (BaseUtils.checkPackageInstalled(context, "com.vsoontech.mos.apps")) {
            try {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName(
                    "com.vsoontech.mos.apps",
                    "com.vsoontech.mos.apps.business.home.MainActivity");
                intent.setComponent(componentName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
        }

        WordsUtils.toastShow(context, "设备未安装相关软件");
        return false;
    }

    /**
     * Returns on the first package whose launch reports success through openAppPure's boolean; if
     * both fail, it shows a toast and returns false.
     */
    private boolean openAppMarket() {
        if (BaseUtils.openAppPure(context, "com.konka.market.main", null)) {
            return true;
        }
        if (BaseUtils.openAppPure(context, "com.vsoontech.mos.market", null)) {
            return true;
        }
        WordsUtils.toastShow(context, "设备未安装相关软件");
        return false;
    }

    /**
     * Starts the settings activity by explicit class name. NEW_TASK is needed because the context
     * may not be an Activity, and a missing activity ends in the catch as false.
     */
    private boolean openBluetoothSettings() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.Settings$BluetoothSettingsActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

//    调用文件管理
    private boolean openFileManager() {
        try {
            return  BaseUtils.openAppPure(context, "com.tv.filemanager", null);
        } catch (Exception e) {
            return false;
        }
    }

//    调用CBOX APP
    private boolean openCboxTv() {
        // Checks the package first, so the user sees a toast rather than getting a silent false
        // when the app is absent.
        if (!BaseUtils.checkPackageInstalled(context, "com.newtv.cboxtv")) {
            WordsUtils.toastShow(context, "设备未安装相关软件");
            return false;
        }
        try {
            return  BaseUtils.openAppPure(context, "com.newtv.cboxtv", null);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openDynamicPad() {
        if (!BaseUtils.checkPackageInstalled(context, "com.dynamic.pad")) {
            WordsUtils.toastShow(context, "设备未安装相关软件");
            return false;
        }
        try {
            return  BaseUtils.openAppPure(context, "com.dynamic.pad", null);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openKaraokeSong() {
        if (!BaseUtils.checkPackageInstalled(context, "cn.jmake.karaoke.box.ott")) {
            WordsUtils.toastShow(context, "设备未安装相关软件");
            return false;
        }
        try {
            // Sends a VIEW deep link with a fixed data payload, and setPackage limits resolution
            // to the checked app so no chooser or other handler receives it.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"戏曲\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage("cn.jmake.karaoke.box.ott");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openSystemSettings() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.Settings");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openSquareDance() {
        if (!BaseUtils.checkPackageInstalled(context, "com.myg.squaredance")) {
            WordsUtils.toastShow(context, "设备未安装相关软件");
            return false;
        }
        try {
           return  BaseUtils.openAppPure(context, "com.myg.squaredance", null);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openSquareDanceKaraoke() {
        if (!BaseUtils.checkPackageInstalled(context, "cn.jmake.karaoke.box.ott")) {
            WordsUtils.toastShow(context, "设备未安装相关软件");
            return false;
        }
        try {
            // Same deep-link form as openKaraokeSong, with a different payload, aimed at the same
            // package.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"广场舞\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage("cn.jmake.karaoke.box.ott");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openSmartTvApp() {
        if (!BaseUtils.checkPackageInstalled(context, "com.fmxos.app.smarttv")) {
            WordsUtils.toastShow(context, "设备未安装相关软件");
            return false;
        }
        try {
           return  BaseUtils.openAppPure(context, "com.fmxos.app.smarttv", null);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openVcinemaApp() {
        if (!BaseUtils.checkPackageInstalled(context, "com.vcinema.client.tv")) {
            WordsUtils.toastShow(context, "请先安装南瓜电影");
            return false;
        }
       // Has no try block, so an exception from openAppPure propagates to the catch in execute and
       // ends as false there.
       return  BaseUtils.openAppPure(context, "com.vcinema.client.tv", null);
    }

    private boolean openWifiSettings() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Branch order decides the result, so keep it when adding cases. "音量最大" contains 最 and 大 and
     * hits max_volume before the plain 大 branch could turn it into volume_up. 太 reverses
     * direction: "声音太小" sends volume_up and "音量太大" sends volume_down. Because 小 is tested before
     * 大, a phrase containing both takes the 小 branch.
     */
    private boolean adjustVolume(String raw) {
        // Microphone phrases are rejected here so that the 大/小 words in them do not change the
        // playback volume.
        if (raw.contains("麦克风")) {
            return false;
        } else if (raw.contains("最") && (raw.contains("大") || raw.contains("高"))) {
            return sendAction(context, "max_volume");
        } else if (raw.contains("最") && (raw.contains("小") || raw.contains("低"))) {
            return sendAction(context, "quiet");
        } else if (raw.contains("max") || raw.contains("loudest")) {
            return sendAction(context, "max_volume");
        } else if (raw.contains("lowest")) {
            return sendAction(context, "quiet");
        } else if (raw.contains("louder")) {
            return sendAction(context, "volume_up");
        } else if (raw.contains("lower")) {
            return sendAction(context, "volume_down");
        } else if (raw.contains("小") || raw.contains("低") || raw.contains("减")) {
            if (raw.contains("太")) {
                return sendAction(context, "volume_up");
            } else {
                return sendAction(context, "volume_down");
            }
        } else if (raw.contains("大") || raw.contains("高") || raw.contains("加")) {
            if (raw.contains("太")) {
                return sendAction(context, "volume_down");
            } else {
                return sendAction(context, "volume_up");
            }
        } else if (raw.contains("静音") && (raw.contains("取消") || raw.contains("关"))) {
            return sendAction(context, "recovery");
        } else if (raw.contains("静音") || raw.contains("silent") || raw.equals("安静")) {
            return sendAction(context, "quiet");
        } else if (raw.length() < 6 && raw.contains("声音") && (raw.contains("关闭") || raw.contains("关掉") || raw.contains("取消"))) {
            return sendAction(context, "quiet");
        } else if (raw.length() < 6 && raw.contains("声音") && (raw.contains("打开") || raw.contains("恢复") || raw.contains("正常"))) {
            return sendAction(context, "recovery");
        } else if (raw.contains("中") && !raw.contains("好声音")) {
            return false;
        } else if (raw.contains("设置") && raw.contains("打开")) {
            SystemHelper.openSoundSetting(context);
            return true;
        } else {
            // Last resort: if a numeral string can be pulled out of the phrase, its converted
            // value is sent as an absolute level through sendVolume. Otherwise the method returns
            // false.
            String chineseNum = BaseUtils.getChineseNumberString(raw);
            if (!TextUtils.isEmpty(chineseNum)) {
                int number = BaseUtils.chineseToNumber(chineseNum);
                return sendVolume(context, number);
            }
        }
        return false;
    }

    /**
     * Most matches are exact, either the bare word or 打开 plus the word, so extra words make a
     * phrase fall through. The app-list and market checks use endsWith and accept any prefix.
     * Because 设置 alone matches exactly, a phrase like "打开声音设置" skips system settings and goes to
     * the volume branch through 声音.
     */
    private boolean handleCommand(String raw) {
        MyLog.d(TAG, "raw:" + raw);
        if (raw.equals("曲谱") || raw.equals("打开曲谱")) {
            return openDynamicPad();
        } else if (raw.equals("戏曲") || raw.equals("打开戏曲")) {
            return openKaraokeSong();
        } else if (raw.equals("电影") || raw.equals("打开电影")) {
            return openVcinemaApp();
        } else if (raw.equals("电视") || raw.equals("打开电视")) {
            return openCboxTv();
        } else if (raw.equals("听书") || raw.equals("打开听书")) {
            return openSmartTvApp();
        } else if (raw.equals("文件") || raw.equals("打开文件")) {
            return openFileManager();
        } else if (raw.equals("设置") || raw.equals("打开设置")) {
            return openSystemSettings();
        } else if (raw.equalsIgnoreCase("wifi") || raw.equalsIgnoreCase("打开wifi")) {
            return openWifiSettings();
        } else if (raw.equalsIgnoreCase("蓝牙") || raw.equalsIgnoreCase("打开蓝牙")) {
            return openBluetoothSettings();
        } else if (raw.equals("跳舞") || raw.equals("广场舞") || raw.endsWith("打开广场舞")
            || raw.endsWith("打开跳舞")) {
            // The square-dance request opens a deep link in the package used by openKaraokeSong
            // for one of the two enabled customer ids, and the separate square-dance package for
            // the other.
            if (!TextUtils.isEmpty(this.customerId) && this.customerId.equals("080264")) {
                return openSquareDanceKaraoke();
            } else {
                return openSquareDance();
            }
        } else if (raw.endsWith("全部应用") || raw.endsWith("我的应用")) {
            return openAppList();
        } else if (raw.contains("音量") || raw.contains("声音") || raw.startsWith("音乐")
            || raw.contains("静音") || raw.contains("大声") || raw.contains("小声")
            || raw.contains("大点声") || raw.contains("小点声") || raw.contains("volume")) {
            return adjustVolume(raw);
        } else if (raw.equals("市场") || raw.endsWith("应用市场") || raw.endsWith("打开市场")
            || raw.endsWith("打开商店") || raw.endsWith("应用商店")) {
            return openAppMarket();
        }
        return false;
    }

    /**
     * Returns true only when a command was recognized and its action reported success. False
     * covers disabled, unmatched and failed input alike. A null raw throws inside handleCommand,
     * lands in the catch and also returns false.
     */
    public boolean execute(String raw) {
        if (!enabled) {
            return false;
        }
        try {
            return handleCommand(raw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
