package com.sellator.quavador.analyze.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Installs live apps, resets the singletons a test run shares, collects what the app sent. */
class LiveRig {
    final Application app = RuntimeEnvironment.getApplication();

    LiveRig() throws Exception {
        for (String cls : new String[]{"com.sellator.quavador.analyze.live.LiveDexController",
                "com.sellator.quavador.analyze.live.LiveController",
                "com.sellator.quavador.analyze.live.LiveControllerBase",
                "com.sellator.quavador.analyze.live.utils.LiveConfigureController"}) {
            java.lang.reflect.Field f = Class.forName(cls).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    void install(String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = pkg;
            launcher.activityInfo.name = pkg + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        }
    }

    void cacheFile(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activities, services and broadcasts sent since the last call, in one list. */
    List<Intent> sent() {
        List<Intent> all = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) all.add(i);
        while ((i = shadowOf(app).getNextStartedService()) != null) all.add(i);
        all.addAll(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        return all;
    }

    Intent find(String action) {
        for (Intent i : sent()) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }
}
