package com.mibeto.inputmethod.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.preference.Preference;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.mibeto.whatsinput.AirInputMethod;

import app.device.SystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void imeSettingsOpenAndLeadToTheSystemInputSettings() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(SystemHelper.openSettingsActivity(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        SettingsActivity settings = controller.get();
        // the picker waits until this app's input method is enabled
        assertFalse(settings.findPreference("sylelin_ime_picker").isEnabled());

        ResolveInfo ime = new ResolveInfo();
        ime.serviceInfo = new ServiceInfo();
        ime.serviceInfo.packageName = app.getPackageName();
        ime.serviceInfo.name = AirInputMethod.class.getName();
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(ime, false, null, null, 0, false)));
        controller.pause().resume();
        assertTrue(settings.findPreference("sylelin_ime_picker").isEnabled());

        Preference system = settings.findPreference("go_ims_settings");
        system.getOnPreferenceClickListener().onPreferenceClick(system);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }
}
