package com.sellator.quavador.general;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.sellator.quavador.utils.SpeechUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GeneralJarServiceTest {
    @Test
    public void reloadLoadsTheJarAndATaskRunsInIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "general");
        dir.mkdirs();
        // the build packs the plug-in's classes in aigeneral.jar; its classes reach the loader
        // through the app's class loader here (BUILD-NOTES)
        new FileOutputStream(new File(dir, "aigeneral.jar")).close();
        ShadowLog.clear();

        Intent reload = new Intent(context, GeneralJarService.class)
                .putExtra("asr.action", "asr.action.reload.jar.general")
                .putExtra("from", dir.getAbsolutePath());
        GeneralJarService service = Robolectric.buildService(GeneralJarService.class, reload).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("JCtrlBase").stream().anyMatch(l -> l.msg.contains("init task")));

        SpeechUtils.startGeneralJarService(context, "open.page", "home", "{}", "000100");
        Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.onStartCommand(task, 0, 2);
        assertTrue(ShadowLog.getLogsForTag("JCtrlBase").stream().anyMatch(l -> l.msg.contains("do j task")
                && l.msg.contains("\"open.page\":\"home\"") && l.msg.contains("\"customer_id\":\"000100\"")));
    }
}
