package com.sellator.quavador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start command (start.sh): runs the program in Robolectric from MainActivity, plays the system
 * for it (every service or activity it starts is run), hands each sentence of the file named by
 * -Dstart.sentences to AsrRecogService as "asr.Result" and prints what the program did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<View> overlays = new ArrayList<>();
    private int broadcasts;

    @Test
    public void run() throws Exception {
        StartNetwork net = StartNetwork.start();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);

        System.out.println("== start: MainActivity");
        Robolectric.buildActivity(MainActivity.class).setup();
        settle(5000);
        String file = System.getProperty("start.sentences");
        List<String> sentences = file == null ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        for (String sentence : sentences) {
            if (sentence.trim().isEmpty()) continue;
            System.out.println("== sentence: " + sentence);
            Intent intent = new Intent(app, AsrRecogService.class).putExtra("asr.Result", sentence);
            app.startService(intent);
            settle(3000);
        }
        net.stop();
    }

    /** Lets the program run for the given time, running what it starts, and prints what it did. */
    private void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 250) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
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
            if (!overlays.contains(v) && !v.getClass().getName().endsWith("DecorView")) {
                overlays.add(v);
                System.out.println("overlay   " + v.getClass().getName());
            }
        }
        return any;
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
        if (b == null || b.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(" {");
        for (String k : b.keySet()) {
            Object v = b.get(k);
            sb.append(sb.length() > 2 ? ", " : "").append(k).append('=')
                    .append(v instanceof String[] ? String.join("|", (String[]) v) : v);
        }
        return sb.append('}').toString();
    }
}
