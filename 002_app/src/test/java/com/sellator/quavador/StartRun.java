package com.sellator.quavador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellator.quavador.sylelin.AsrRecogService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start command (start.sh): runs the program in Robolectric from MainActivity, plays the system
 * for it (the TV's apps, permissions, usage access and top app, playback; every service or activity
 * it starts is run), hands each sentence of the file named by -Dstart.sentences to AsrRecogService
 * as "asr.Result" (one written "voice:..." is said into the microphone after the voice key) and
 * prints what the program did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Map<View, String> overlays = new HashMap<>();
    private int broadcasts;
    private long lastEvent;

    @Test
    public void run() throws Exception {
        StartNetwork net = StartNetwork.start();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);

        playTheTv();
        System.out.println("== start: MainActivity");
        Robolectric.buildActivity(MainActivity.class).setup();
        settle(5000);
        String file = System.getProperty("start.sentences");
        List<String> sentences = file == null ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        for (String sentence : sentences) {
            System.out.println("== sentence: " + sentence);
            if (sentence.startsWith("voice:")) {
                say(sentence.substring("voice:".length()));
            } else {
                app.startService(new Intent(app, AsrRecogService.class).putExtra("asr.Result", sentence));
                settle(1500);   // a prompt that asks for the app waits 3 s before the sentence goes on
            }
            settle(3000);
        }
        net.stop();
    }

    /**
     * What the system gives the app on a TV: the apps of stubs/tv-apps.txt, overlay and microphone
     * permission, usage access, its shared storage with all-files access, a player that plays what
     * it is handed to its end, and the program's input method as the TV's.
     */
    private void playTheTv() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/tv-apps.txt"))) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String pkg = line.substring(0, line.indexOf('='));
            String label = line.substring(line.indexOf('=') + 1);
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = label;
            ShadowPackageManager pm = shadowOf(app.getPackageManager());
            pm.installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
        ShadowEnvironment.addExternalDir("emulated/0");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The smart-control gateway app is not on this TV: binding to it fails.
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("com.sellator.smartcontrol", "com.sellator.smartcontrol.SmartControlService"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The TV's input method is the program's own (what it asks the vendor's TVManager for at
        // start): key commands such as the live app's next channel go to the app on top through it.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "default_input_method",
                app.getPackageName() + "/com.mibeto.whatsinput.AirInputMethod");
    }

    /** The remote's voice key, then the sentence said into the microphone in the stand-in voice. */
    private void say(String sentence) throws InterruptedException {
        VoicePath.microphoneSays(sentence, true);
        inputmethod.VoiceBroadcaster.sendKeyEvent(app, KeyEvent.KEYCODE_SEARCH, KeyEvent.ACTION_DOWN);
        settle(4000);   // recording, recognition
    }

    /**
     * Lets the program run for the given time, in real time (its own threads wait in real time),
     * running what it starts, and prints what it did.
     */
    private void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 250) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(250);
            while (dispatch()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private boolean dispatch() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            String name = className(intent, true);
            System.out.println("service   " + name + extras(intent));
            if (intent.hasExtra("asr.audio.text")) {
                System.out.println("speech    \"" + intent.getStringExtra("asr.audio.text") + "\"");
            }
            Class<?> cls = load(name);
            if (cls != null && Service.class.isAssignableFrom(cls)) {
                try {
                    ServiceController<?> sc = services.get(name);
                    if (sc == null) {
                        sc = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
                        services.put(name, sc);
                    }
                    sc.withIntent(intent).startCommand(0, 1);
                } catch (Throwable e) {
                    System.out.println("          (" + name + " failed: " + e.toString().split("\n")[0] + ")");
                }
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            String name = className(intent, false);
            System.out.println("activity  " + name + extras(intent));
            onTop(intent);
            Class<?> cls = load(name);
            if (cls != null && Activity.class.isAssignableFrom(cls)) {
                try {
                    Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
                } catch (Throwable e) {
                    System.out.println("          (" + name + " failed: " + e.toString().split("\n")[0] + ")");
                }
            } else if (name.startsWith(app.getPackageName())) {
                System.out.println("          (started; not built)");
            }
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("broadcast " + sent.get(broadcasts).getAction() + extras(sent.get(broadcasts)));
        }
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            if (v.getClass().getName().endsWith("DecorView")) continue;
            String text = text(v);
            if (!overlays.containsKey(v)) System.out.println("overlay   " + v.getClass().getName());
            if (!text.isEmpty() && !text.equals(overlays.get(v))) System.out.println("overlay   \"" + text + "\"");
            overlays.put(v, text);
        }
        return any;
    }

    /** The texts a view shows. */
    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String text = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            text += text.isEmpty() || t.isEmpty() ? t : " | " + t;
        }
        return text;
    }

    /** The started activity's app becomes the top app, as the system records it (a usage event). */
    private void onTop(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName()
                : intent.getPackage() != null ? intent.getPackage() : ri != null ? ri.activityInfo.packageName : null;
        try {
            app.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception e) {
            return;   // not on this TV
        }
        lastEvent = Math.max(lastEvent + 1, System.currentTimeMillis());
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setTimeStamp(lastEvent).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
    }

    private String className(Intent intent, boolean service) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo ri = service ? app.getPackageManager().resolveService(intent, 0)
                    : app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.serviceInfo != null) return ri.serviceInfo.name;
            if (ri != null && ri.activityInfo != null) return ri.activityInfo.name;
            return "[" + intent.getAction() + (intent.getPackage() == null ? "" : " " + intent.getPackage()) + "]";
        }
        return c.getPackageName().equals(app.getPackageName()) ? c.getClassName() : c.flattenToShortString();
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String extras(Intent intent) {
        Bundle b = intent.getExtras();
        String data = intent.getData() == null ? "" : " " + intent.getData();
        if (b == null || b.isEmpty()) return data;
        StringBuilder sb = new StringBuilder(data + " {");
        for (String k : b.keySet()) {
            Object v = b.get(k);
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(k).append('=')
                    .append(v instanceof String[] ? String.join("|", (String[]) v) : v);
        }
        return sb.append('}').toString();
    }
}
