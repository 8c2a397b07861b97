/*
 * Shows a preference screen loaded from an XML resource and wires up two of its entries. One entry
 * opens the system input method picker, and it is enabled only when an input method from this
 * app's package is enabled. The other entry opens the system input method settings screen.
 * onCreate sets window flags and density and loads the preferences, and onResume reapplies
 * immersive fullscreen and then binds both entries. Because binding happens on each resume, the
 * picker's enabled state is refreshed when the user comes back from system settings. Failures in
 * either action are caught and shown as a toast.
 */
package com.mibeto.inputmethod.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.WordsUtils;
import com.sellator.quavador.R;

import java.util.List;

import inputmethod.Logger;

public class SettingsActivity extends PreferenceActivity {

    private Preference imePickerPreference;
    private Preference goImsSettingsPreference;

    private Context context;

    private void initImePicker() {
        // findPreference needs addPreferencesFromResource to have run first; onCreate does that
        // before onResume calls this method.
        imePickerPreference = findPreference("sylelin_ime_picker");
        // Disabled when no input method from this package is enabled, since the picker would not
        // list this keyboard.
        imePickerPreference.setEnabled(isImeEnabled());
        imePickerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Logger.logInfo("Settings", "default ims settings");
                try {
                    getInputMethodManager().showInputMethodPicker();
                } catch (Exception e) {
                    e.printStackTrace();
                    WordsUtils.toastShow(context, "open error!");
                }

                // Returning false leaves the click unconsumed, so default preference handling can
                // still run.
                return false;
            }
        });
    }

    private void initImeSettingsLink() {
        goImsSettingsPreference = findPreference("go_ims_settings");
        goImsSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // 打开系统输入法设置
                    Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Swaps the default activity transition for a fade.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                    WordsUtils.toastShow(context, "open error!");
                }

                return false;
            }
        });
    }

    InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Matches only by package name, so any enabled input method declared in this package counts;
     * an empty enabled list gives false.
     */
    boolean isImeEnabled() {
        InputMethodManager imm = getInputMethodManager();
        List<InputMethodInfo> inputMethods = imm.getEnabledInputMethodList();
        for (InputMethodInfo inputMethod : inputMethods) {
            if (getPackageName().equals(inputMethod.getPackageName())) return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the toast calls inside the anonymous click listeners, where this would refer to
        // the listener.
        context = this;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Lets the window extend beyond the screen bounds instead of being confined to them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        ScreenUtils.setCustomDensity(this);
        addPreferencesFromResource(R.xml.settings);
    }


    /**
     * 沉浸式全屏，隐藏状态栏和导航栏
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Done here rather than in onCreate so that each resume re-evaluates isImeEnabled, for
        // example after returning from the settings screen.
        initImeSettingsLink();
        initImePicker();
    }
}
