package com.sellator.quavador.general;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ThirdAppServiceTest {
    @Test
    public void speechRequestOfAnotherAppIsSpokenAndARegistrationIsOnlyRead() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.sellator.quavador.play_speech").putExtra("speech_text", "欢迎回家"));
        ShadowLooper.idleMainLooper();
        Intent speak = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("欢迎回家", speak.getStringExtra("asr.audio.text"));

        context.sendBroadcast(new Intent("com.sellator.quavador.register").putExtra("package_name", "com.example.tv"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
