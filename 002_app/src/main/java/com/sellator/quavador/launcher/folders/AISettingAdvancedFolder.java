/*
 * Builds a launcher settings panel whose check boxes control advanced voice, input-method, logging
 * and floating-ball options. onFinishInflate binds each view and seeds its checked state from the
 * cached SettingInfo, or from fixed defaults when nothing is cached. It then installs listeners
 * that write each change to the shared preferences file named by SettingInfo; many also update a
 * static flag in AppConfig, ImsConstant or LogUtils, or send an action to a speech service. The
 * key handlers consume remote-control keys while one of the panel's own controls has focus.
 * hideFolder re-reads the stored volume-trigger value so that box matches saved state.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.log.LogUtils;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;
import com.mibeto.inputmethod.utils.ImsConstant;

import app.device.AppConfig;
import app.device.SystemHelper;

import ui.SettingsDialog;

public class AISettingAdvancedFolder extends FolderBase {

    /**
     * Holds 6, the same number that onKeyMenu passes to focusTab; the shown code does not read
     * this field.
     */
    final int folderId = 6;

    /**
     * Kept from whichever constructor ran, because every listener and preference call below needs
     * it and the anonymous listeners capture it through this field.
     */
    private Context context;

    private CheckBox muteRecordingBox;
    private CheckBox disableKeyEventBox;
    private CheckBox wakeUpModeBox;
    private CheckBox disableDownloadAppBox;
    private CheckBox asrAnimationTopBox;
    private CheckBox disableUpdateCheckBox;
    private CheckBox volumeTriggerBox;
    private CheckBox hotKeyBox;
    private CheckBox googleRcBox;
    private CheckBox floatBallBox;
    private Button floatBallSettingsButton;
    private CheckBox debugModeBox;
    private CheckBox asrPromptBox;
    private CheckBox logsModeBox;
    private CheckBox imsContinuousBox;
    private CheckBox imsFitNaviBarBox;
	
    /**
     * Loaded once in onFinishInflate; null means no cached settings, so the defaults there apply.
     */
    private SettingInfo settingInfo = null;
    /**
     * Keeps at most one settings dialog alive; the dismiss listener sets it back to null, so the
     * next button click builds a fresh dialog.
     */
    private SettingsDialog dialog = null;

    /**
     * Inflates the folder layout for the given folder type; the layout must have this class as its
     * root for the cast to hold.
     */
    public static FolderBase create(Launcher launcher, int type) {
        return (FolderBase) inflateFolderLayout(launcher, type);
    }

    public AISettingAdvancedFolder(Context context) {
        super(context);
        this.context = context;
    }

    public AISettingAdvancedFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AISettingAdvancedFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Must run after onFinishInflate has bound the views, or volumeTriggerBox would still be null.
     * GONE removes the row from layout, so no empty space is left. The wake-up box is looked up
     * again by its id here, which is the same view as wakeUpModeBox.
     */
    private void hideUnsupportedOptions() {
    	String channel = BaseUtils.getChannelID(context);
        if (AppConfig.hideVolumeTrigger) {
        	volumeTriggerBox.setVisibility(View.GONE);
        }

        // The wake-up mode option is only offered on the wake-up channel
        if (TextUtils.isEmpty(channel) || !channel.equals(AppConfig.channelKws)) {
        	findViewById(R.id.wakeup_mode_checkbox).setVisibility(View.GONE);
        }
    }

    @Override
    public synchronized void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v.getTag() != null) {
                contentView = v;
            }
        }
    }

    @Override
    public boolean onKeyBack(KeyEvent event) {
        if (disableUpdateCheckBox.isFocused()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyMenu(KeyEvent event) {
        if (wakeUpModeBox.isFocused()
                || muteRecordingBox.isFocused()
                || disableKeyEventBox.isFocused()
                || disableUpdateCheckBox.isFocused()
                || volumeTriggerBox.isFocused()
                || debugModeBox.isFocused()
                || logsModeBox.isFocused()
                || imsContinuousBox.isFocused()
                || imsFitNaviBarBox.isFocused()
                || hotKeyBox.isFocused()
                || googleRcBox.isFocused()
                || floatBallBox.isFocused()
                || asrPromptBox.isFocused()
                || asrAnimationTopBox.isFocused()
                || disableDownloadAppBox.isFocused()) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(6);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyConfirm(KeyEvent event) {
        if (wakeUpModeBox.isFocused()
                || muteRecordingBox.isFocused()
                || disableKeyEventBox.isFocused()
                || floatBallSettingsButton.isFocused()
                || disableUpdateCheckBox.isFocused()
                || volumeTriggerBox.isFocused()
                || debugModeBox.isFocused()
                || logsModeBox.isFocused()
                || imsContinuousBox.isFocused()
                || imsFitNaviBarBox.isFocused()
                || asrPromptBox.isFocused()
                || hotKeyBox.isFocused()
                || googleRcBox.isFocused()
                || asrAnimationTopBox.isFocused()
                || disableDownloadAppBox.isFocused()) {

            return true;
        }
        if (!floatBallBox.isChecked() && floatBallBox.isFocused()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyNavigate(KeyEvent event) {
        if (muteRecordingBox.isFocused()) {
        	ScrollView scrollView = (ScrollView)findViewById(R.id.advanced_scrollView);
        	scrollView.smoothScrollTo(0, 0);
            return true;
        }
        return false;
    }

     @Override
    public void showFolder() {
    } 

    @Override
    public void hideFolder() {
        SharedPrefsCtl sharedPrefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        boolean enableVolumeTrigger = sharedPrefs.load(context, "enableVolumeTrigger", false);
        if (volumeTriggerBox != null) {
            volumeTriggerBox.setChecked(enableVolumeTrigger);
        }
    } 

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // May return null, in which case every box falls back to the defaults set below.
        settingInfo = SettingInfo.loadSettingInfoCache(context);

        muteRecordingBox = (CheckBox)findViewById(R.id.mute_recording_checkbox);
        disableKeyEventBox = (CheckBox)findViewById(R.id.disable_key_event_checkbox);
        wakeUpModeBox = (CheckBox)findViewById(R.id.wakeup_mode_checkbox);
        disableDownloadAppBox = (CheckBox)findViewById(R.id.disable_download_app_checkbox);
        asrAnimationTopBox = (CheckBox)findViewById(R.id.asr_animation_top_checkbox);
        disableUpdateCheckBox = (CheckBox)findViewById(R.id.disable_update_checkbox);
        volumeTriggerBox = (CheckBox)findViewById(R.id.enable_volume_trigger_checkbox);
        floatBallBox = (CheckBox)findViewById(R.id.enable_float_ball_checkbox);
        debugModeBox = (CheckBox)findViewById(R.id.enable_debug_mode_checkbox);
        logsModeBox = (CheckBox)findViewById(R.id.enable_logs_mode_checkbox);
        hotKeyBox = (CheckBox)findViewById(R.id.enable_hot_keyword_checkbox);
        imsContinuousBox = (CheckBox)findViewById(R.id.disable_ims_continuous_checkbox);
        imsFitNaviBarBox = (CheckBox)findViewById(R.id.enable_ims_fit_navi_bar_checkbox);
        googleRcBox = (CheckBox)findViewById(R.id.enable_google_rc_checkbox);
        asrPromptBox = (CheckBox)findViewById(R.id.disable_asr_prompt_checkbox);

        floatBallSettingsButton = (Button)findViewById(R.id.enable_float_ball_settings_button);
        // Pressing left from the settings button moves focus back to the float ball box.
        floatBallSettingsButton.setNextFocusLeftId(R.id.enable_float_ball_checkbox);

        // Defaults used when no SettingInfo is cached: mute recording starts checked and every
        // other option starts unchecked.
        boolean muteRecording = true;
        boolean isWakeUpMode = false;
        boolean disableDownloadApp = false;
        boolean asrAnimationTop = false;
        boolean disableUpdateCheck = false;
        boolean enableVolumeTrigger = false;
        boolean enableHotKey =  false;
        boolean enableGoogleRc = false;
        boolean enableFloatBall = false;
        boolean enableDebugMode = false;
        boolean disableAsrPrompt = false;
        boolean enableLogsMode = false;
        boolean disableImsContinuous = false;
        boolean enableImsFitNaviBar = false;
		boolean disableKeyEvent = false;
		
        if (settingInfo != null) {
            muteRecording = settingInfo.getMuteRecording();
            isWakeUpMode = settingInfo.getWakeUpMode();
            disableDownloadApp = settingInfo.getDisableDownloadApp();
            // Some values come straight from public fields and others come through getters; both
            // read the same cached object.
            asrAnimationTop = settingInfo.asrAnimationTop;
            disableUpdateCheck = settingInfo.getDisableUpdateCheck();
            enableVolumeTrigger = settingInfo.getEnableVolumeTrigger();
            enableFloatBall = settingInfo.getEnableFloatBall();
            enableDebugMode = settingInfo.getEnableDebugMode();
            enableLogsMode = settingInfo.getEnableLogsMode();
            enableHotKey = settingInfo.getEnableHotKey();
            enableGoogleRc = settingInfo.enableGoogleRc;
            disableImsContinuous = settingInfo.disableImsContinuous;
            enableImsFitNaviBar = settingInfo.enableImsFitNaviBar;
            disableKeyEvent = settingInfo.getDisableKeyevent();
            disableAsrPrompt = settingInfo.getDisableAsrPrompt();
        }

        // Each box is checked before its listener is attached, so restoring the stored state
        // neither rewrites preferences nor sends any service action. Every listener below follows
        // this order.
        muteRecordingBox.setChecked(muteRecording);
        muteRecordingBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A new SharedPrefsCtl is built for each change, always on the file name from
                // SettingInfo, so every option lands in the same preferences file.
                SharedPrefsCtl sharedPrefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                sharedPrefs.save(context, "muteRecording", isChecked);
                AppConfig.muteRecording = isChecked;
            }
            
        });

        disableKeyEventBox.setChecked(disableKeyEvent);
        disableKeyEventBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefsCtl sharedPrefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                sharedPrefs.save(context, "disableKeyevent", isChecked);
				// The value is inverted: checking the disable box passes false, and unchecking it
				// passes true.
				CustomerController.getInstance(context).setValidVoiceKeyEvent(!isChecked);
            }

		});

        wakeUpModeBox.setChecked(isWakeUpMode);
        wakeUpModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sends the open or close action first, then speaks either the welcome text or a
                // fixed notice. The preference is saved only after both calls return.
                if (isChecked) {
                    SpeechUtils.sendActionToMonitorService(context, "asr.wakeup",
                            "asr.wakeup.open");
                    String welcomeText = SpeechUtils.getWelcomeText(context);
                    SpeechUtils.sendAudioTextToSynthesizerService(context,
                            welcomeText);
                } else {
                    SpeechUtils.sendActionToMonitorService(context, "asr.wakeup",
                            "asr.wakeup.close");
                    SpeechUtils.sendAudioTextToSynthesizerService(context,
                            "已关闭语音唤醒功能");
                }

                SharedPrefsCtl sharedPrefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                sharedPrefs.save(context, "isWakeUpMode",
                        isChecked);
            }
             
        });

        disableDownloadAppBox.setChecked(disableDownloadApp);
        // On any channel that SystemHelper does not report as premium, the box shows its stored
        // value but setClickable(false) turns off clicking on it.
        if (!SystemHelper.isPremiumChannel(context)) {
            disableDownloadAppBox.setClickable(false);
        }
        disableDownloadAppBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefsCtl sharedPrefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                sharedPrefs.save(context, "disableDownloadApp", isChecked);
            }
        }); 

        asrAnimationTopBox.setChecked(asrAnimationTop);
        asrAnimationTopBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "asrAnimationTop", isChecked);
                AppConfig.asrAnimationTop = isChecked;
            }

        });

        disableUpdateCheckBox.setChecked(disableUpdateCheck);
        disableUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefsCtl sharedPrefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                sharedPrefs.save(context, "disableUpdateCheck", isChecked);
            }
            
        });

        volumeTriggerBox.setChecked(enableVolumeTrigger);
        volumeTriggerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sends a force-enable or force-cancel action matching the new state before saving
                // it.
                if (isChecked) {
                    SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action", "asr.aimic.volume.trigger.force.enable");
                } else {
                    SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action", "asr.aimic.volume.trigger.force.cancel");
                }

                SharedPrefsCtl sharedPrefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                sharedPrefs.save(context, "enableVolumeTrigger", isChecked);

                // After the save, the launcher's key handler pauses its folders and then receives
                // updateStatus(1).
                Launcher.getInstance().keyHandler.pauseFolders();
                Launcher.getInstance().keyHandler.updateStatus(1);
            }
             
        });

        hotKeyBox.setChecked(enableHotKey);
        hotKeyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "enableHotKey", isChecked);
                AppConfig.enableHotKey = isChecked;
            }

        });

        googleRcBox.setChecked(enableGoogleRc);
        googleRcBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "enableGoogleRc", isChecked);
                AppConfig.enableGoogleRc = isChecked;
            }

        });

        floatBallBox.setChecked(enableFloatBall);
        floatBallBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The overlay permission is checked only on API 23 (M) and later; on older
                    // builds, and when the check throws, the code goes straight to showing the
                    // ball.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            // Without overlay permission, ask for it and leave the option off
                            if (!Settings.canDrawOverlays(context)) {
                                // setChecked(false) re-enters this listener with false, which
                                // hides the ball, makes the button INVISIBLE and saves false
                                // before the permission request starts. The return then skips the
                                // save below for the original true.
                                floatBallBox.setChecked(false);
                                SystemHelper.startTranslucentActivity(context, context.getClass().getName(), "android.permission.SYSTEM_ALERT_WINDOW");
                                return;
                            }
                        } catch (Exception e) {
                        }
                    }
                    SpeechUtils.showFloatBall(context);
                    // Showing the ball also reveals the settings button and makes it clickable.
                    floatBallSettingsButton.setVisibility(View.VISIBLE);
                    floatBallSettingsButton.setClickable(true);
                } else {
                    SpeechUtils.hideFloatBall(context);
                    // Unchecking at runtime uses INVISIBLE, so the button keeps its space. At
                    // inflate time an unchecked box uses GONE instead, so the button takes no
                    // space.
                    floatBallSettingsButton.setVisibility(View.INVISIBLE);
                }
                // Reached only on paths that did not return early, so a refused permission is
                // never saved as enabled.
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "enableFloatBall", isChecked);
            }

        });

        // Sets the button's initial visibility from the stored value, since the listener above
        // does not fire for the initial setChecked.
        if (enableFloatBall) {
            floatBallSettingsButton.setVisibility(View.VISIBLE);
            floatBallSettingsButton.setClickable(true);
        } else {
            floatBallSettingsButton.setVisibility(View.GONE);
        }

        floatBallSettingsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Gives the button focus when it is clicked by touch, so later key handling starts
                // from it.
                floatBallSettingsButton.requestFocus();
                try {
                    // An existing dialog is reused. A new one is created only after the previous
                    // one has been dismissed, because dismissing clears the field.
                    if (dialog == null) {
                        dialog = new SettingsDialog(context);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialog = null;
                            }
                            
                        });
                    }
                    // Any exception while building or showing the dialog is printed and swallowed,
                    // so the click leaves the panel running.
                    if (dialog != null) dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        });

        debugModeBox.setChecked(enableDebugMode);
        debugModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "enableDebugMode", isChecked);
                AppConfig.enableDebugMode = isChecked;
            }

        });

        asrPromptBox.setChecked(disableAsrPrompt);
        asrPromptBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "disableAsrPrompt", isChecked);
                AppConfig.disableAsrPrompt = isChecked;
            }

        });

        logsModeBox.setChecked(enableLogsMode);
        logsModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "enableLogsMode", isChecked);
                // Besides saving, switches logging on or off at once through LogUtils.
                LogUtils.getInstance().setValidLogs(isChecked);
            }

        });

        imsContinuousBox.setChecked(disableImsContinuous);
        imsContinuousBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "disableImsContinuous", isChecked);
                // Updates the shared input-method flag directly, so the change applies without a
                // restart.
                ImsConstant.DISABLE_IMS_CONTINUOUS_INPUT = isChecked;
            }

        });

        imsFitNaviBarBox.setChecked(enableImsFitNaviBar);
        imsFitNaviBarBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "enableImsFitNaviBar", isChecked);
                ImsConstant.FIT_IMS_NAVIGATION_BAR = isChecked;
                // After the flag changes, notifies the input method with a keyboard-change action
                // so it can pick up the new navigation-bar setting.
                SpeechUtils.sendInputMethodExtra(context, "input.action", "msg.action.keyboard.change");
            }

        });

        // Runs last so the visibility rules apply after every view is bound and seeded.
        hideUnsupportedOptions();
    }
}
