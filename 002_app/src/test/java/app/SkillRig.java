package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import app.authorize.AuthorizeInfo;

import com.sellator.quavador.analyze.general.GeneralController;

import app.semantic.SemanticAnalyzeMainTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.authorize.CustomerController;

import app.baike.BaikeController;
import app.ticket.AirTicketController;
import app.ticket.TrainTicketController;
import app.voice.DangbeiController;
import app.voice.DeviceController;
import app.voice.LetvController;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device activated, the plug-in jars in place, and sentences said to the semantic service. As a
 * rule it drops the app's singletons before and after each test, so none keeps another test's
 * application.
 */
public class SkillRig extends ExternalResource {
    public Application app;
    private SemanticAnalyzeService service;
    private final Class<?>[] singletons;

    public SkillRig(Class<?>... singletons) {
        this.singletons = singletons;
    }

    @Override
    protected void before() {
        resetAll();
        app = RuntimeEnvironment.getApplication();
        new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName()).save(app, "authorizeResult", true);
        SpeechUtils.initSemanticPackage(app, true);
        SpeechUtils.initBriroRia(app, true);
        SpeechUtils.initKtvJar(app, true);
        SpeechUtils.initMusicJar(app, true);
        SpeechUtils.initVideoJar(app, true);
    }

    @Override
    protected void after() {
        resetAll();
    }

    private void resetAll() {
        Set<Class<?>> seen = new HashSet<>();
        for (Class<?> c : singletons) resetDeep(c, seen);
        for (Class<?> c : new Class<?>[]{SemanticAnalyzeMainTask.class, GeneralController.class, AuthorizeController.class,
                CustomerController.class, BaikeController.class, TrainTicketController.class, AirTicketController.class,
                DangbeiController.class, LetvController.class, DeviceController.class}) {
            resetDeep(c, seen);
        }
    }

    /** Resets the class and, through the types of its fields, the app classes it holds. */
    private static void resetDeep(Class<?> c, Set<Class<?>> seen) {
        String name = c.getName();
        if (c.isPrimitive() || c.isArray() || name.startsWith("java") || name.startsWith("android")
                || name.startsWith("org.") || !seen.add(c)) {
            return;
        }
        reset(c);
        for (Field f : c.getDeclaredFields()) resetDeep(f.getType(), seen);
    }

    /** Drops the singleton the class keeps, so it is built again on this test's application. */
    public static void reset(Class<?> c) {
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                try {
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public void install(String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** Installs the package with a launcher activity named pkg.Main and the label. */
    public void installApp(String pkg, String label) throws Exception {
        install(pkg);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        app.getPackageManager().getPackageInfo(pkg, 0).applicationInfo.nonLocalizedLabel = label;
    }

    /** Says the sentence and waits until a started service or activity matches. */
    public Intent say(String sentence, Predicate<Intent> wanted) throws InterruptedException {
        if (service == null) {
            service = Robolectric.buildService(SemanticAnalyzeService.class).create().get();
        }
        service.onStartCommand(new Intent().putExtra("asr.Result", sentence), 0, 1);
        return await(wanted);
    }

    public Intent await(Predicate<Intent> wanted) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
            Intent found;
            while ((found = shadowOf(app).getNextStartedService()) != null
                    || (found = shadowOf(app).getNextStartedActivity()) != null) {
                if (wanted.test(found)) return found;
            }
        }
        return null;
    }

    public static Predicate<Intent> to(String className) {
        return it -> it.getComponent() != null && it.getComponent().getClassName().equals(className);
    }
}
