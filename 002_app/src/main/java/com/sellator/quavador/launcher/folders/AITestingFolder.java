/*
 * Provides the launcher folder where voice-control prerequisites are checked and set up: IME or
 * accessibility access, usage access, the voice-key scan code, the volume trigger, and the USB and
 * BLE voice tool packages. onFinishInflate binds the views, loads the saved scan code and
 * volume-trigger flag, and wires the button listeners. refreshStatus re-reads system and package
 * state into the status labels. The two voice-tool checks run on worker threads and report back
 * through voiceToolHandler, which changes button labels on the thread that built the folder.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.device.AccessibilityUtil;
import app.device.SystemHelper;
import app.device.UsageAccessUtil;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.SpeechUtils;

import dialogs.ScanCodeDialog;

public class AITestingFolder extends FolderBase {
  /**
   * Tab index passed to focusTab when the menu key goes down, so focus moves back to this folder's
   * tab.
   */
  final int folderId = 1;

  Button checkImeButton;
  TextView imeStatusText;

  Button checkTvButton;
  TextView tvStatusText;

  Button scanCodeButton;
  TextView voiceKeyScanCodeText;

  Button usbVoiceButton;
  Button bleVoiceButton;

  Button volumeTriggerButton;

  /**
   * Created lazily on a scan-code click and reset to null when the dialog is dismissed, so each
   * click after a dismissal builds a new dialog.
   */
  ScanCodeDialog scanCodeDialog = null;
  Context context;
  String channelId = null;
  /**
   * Holds the value_ok colour once onFinishInflate has run; until then it is 0.
   */
  int okColor = 0;

  /**
   * Mirrors the saved "enableVolumeTrigger" preference and is flipped on each volume-trigger
   * button click.
   */
  boolean volumeTriggerEnabled = false;

  public AITestingFolder(Context context) {
    super(context);
    this.context = context;
  }

  public AITestingFolder(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public AITestingFolder(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  /**
   * Inflates through FolderBase for the given type and casts the result; the layout for that type
   * decides the concrete class.
   */
  public static FolderBase createFolder(Launcher launcher, int type) {
    return (FolderBase) FolderBase.inflateFolderLayout(launcher, type);
  }

  /**
   * Removes every dot from the remote version and compares the number that is left with the
   * installed versionCode. For example, "1.2.3" becomes 123, so an installed versionCode of 120
   * counts as older and 123 does not.
   */
  private boolean isNewerVersion(String remoteVersion, int versionCode) {
    if (!TextUtils.isEmpty(remoteVersion)) {
      remoteVersion = remoteVersion.replace(".", "");
    }

    System.out.println("remoteVersion:" + remoteVersion + " versionCode:" + versionCode);
    long remoteCode = BaseUtils.parseString2Int(remoteVersion);
    if (remoteCode > versionCode) {
      return true;
    }

    return false;
  }

  /**
   * The status label shows the current state and the button shows the action that toggles it. When
   * enabled, the label reads enable and the button reads disable.
   */
  private void updateVolumeTriggerText(boolean isEnabled) {
    if (isEnabled) {
      ((TextView) findViewById(R.id.auto_scan_dialog)).setText(R.string.string_enable);
      volumeTriggerButton.setText(context.getString(R.string.string_disable));
    } else {
      ((TextView) findViewById(R.id.auto_scan_dialog)).setText(R.string.string_disable);
      volumeTriggerButton.setText(context.getString(R.string.string_enable));
    }
  }

  /**
   * All network and package work runs off the UI thread, and results reach the views only through
   * voiceToolHandler.
   */
  private void checkBleVoiceTools() {
    System.out.println("check ble voice tools");
    new Thread() {
      public void run() {
        String versionResUrl = "https://downloads.example/apks/preinstall/default/voiceble/update.xml";
        // With no network the message is spoken and the thread returns without posting to the
        // handler, so the button label stays as it was.
        if (!BaseUtils.isNetworkAvailable(context)) {
          String message = context.getString(R.string.text_network_not_available);
          SpeechUtils.sendAudioFileToSynthesizerService(context, message);
          return;
        }

        try {
          UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(versionResUrl);
          String pkgName = "com.sellator.voiceble";
          // A missing package and an older installed version both start an install from the same
          // update descriptor URL, and neither posts a handler message.
          if (!BaseUtils.checkPackageInstalled(context, pkgName)) {
            SpeechUtils.startAppInstallByUrl(context, versionResUrl);
            return;
          }

          int versionCode =
              context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
          if (isUpdateAvailable(AITestingFolder.this, updateInfo.getVersion(), versionCode)) {
            SpeechUtils.startAppInstallByUrl(context, versionResUrl);
            return;
          }

          // Only reached when the package is installed and the remote version is not higher; arg1
          // 1 marks the BLE tool.
          Message message = new Message();
          message.arg1 = 1;
          message.what = 2;
          voiceToolHandler.sendMessage(message);
        } catch (Exception exc) {
          exc.printStackTrace();
          Message m = new Message();
          m.arg1 = 1;
          m.what = 0;
          voiceToolHandler.sendMessage(m);
        }
      }
    }.start();
  }

  /**
   * Same flow as the BLE check but for the USB tool package and descriptor, and it tags handler
   * messages with arg1 2.
   */
  private void checkUsbVoiceTools() {
    System.out.println("check usb voice tools");
    new Thread() {
      public void run() {
        String versionResUrl = "https://downloads.example/apks/preinstall/default/voiceusb/update.xml";
        if (!BaseUtils.isNetworkAvailable(context)) {
          String message = context.getString(R.string.text_network_not_available);
          SpeechUtils.sendAudioFileToSynthesizerService(context, message);
          return;
        }

        try {
          UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(versionResUrl);
          String pkgName = "com.sellator.voiceusb";
          if (!BaseUtils.checkPackageInstalled(context, pkgName)) {
            SpeechUtils.startAppInstallByUrl(context, versionResUrl);
            return;
          }

          int versionCode =
              context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
          if (isUpdateAvailable(AITestingFolder.this, updateInfo.getVersion(), versionCode)) {
            SpeechUtils.startAppInstallByUrl(context, versionResUrl);
            return;
          }

          Message message = new Message();
          message.arg1 = 2;
          message.what = 2;
          voiceToolHandler.sendMessage(message);
        } catch (Exception exc) {
          exc.printStackTrace();
          Message m = new Message();
          m.arg1 = 2;
          m.what = 0;
          voiceToolHandler.sendMessage(m);
        }
      }
    }.start();
  }

  @Override
  public boolean onKeyBack(KeyEvent keyEvent) {
    // Back is consumed only while the volume-trigger button has focus; otherwise it is left to the
    // caller.
    if (volumeTriggerButton.isFocused()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean onKeyMenu(KeyEvent keyEvent) {
    // The menu key is reported as handled on both down and up, but the tab focus moves only on
    // ACTION_DOWN.
    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
      Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(folderId);
    }
    return true;
  }

  @Override
  public boolean onKeyConfirm(KeyEvent keyEvent) {
    // Confirm counts as handled when one of these four buttons has focus; the USB and BLE check
    // buttons are not in this list.
    return checkImeButton.isFocused() || checkTvButton.isFocused() ||
        volumeTriggerButton.isFocused() || scanCodeButton.isFocused();
  }

  @Override
  public boolean onKeyNavigate(KeyEvent keyEvent) {
    // When focus is on the topmost button, the scroll view snaps back to the top so that button is
    // not left partly off-screen.
    if (checkImeButton.isFocused()) {
      ScrollView scrollView = (ScrollView) findViewById(R.id.settings_scrollview);
      scrollView.smoothScrollTo(0, 0);
      return true;
    }
    return false;
  }

  @Override
  public void showFolder() {
  }

  /**
   * Status labels are refreshed each time the folder is hidden; showFolder does nothing.
   */
  @Override
  public void hideFolder() {
    refreshStatus();
  }

  /**
   * Returns false if the views are not bound yet (before onFinishInflate) or if any check throws;
   * true means every label was updated.
   */
  public boolean refreshStatus() {
    try {
      if (imeStatusText == null || tvStatusText == null) {
        return false;
      }

      String currInputMethod = BaseUtils.getDefaultInputMethodPkgName(context);
      // IME status is enabled when this app is the default input method or, failing that, when its
      // accessibility service is on; either path alone is enough.
      if (TextUtils.isEmpty(currInputMethod) || !currInputMethod.equals(context.getPackageName())) {
        if (!AccessibilityUtil.isAccessibilityServiceEnabled(context)) {
          imeStatusText.setText(R.string.string_disabled);
          imeStatusText.setTextColor(Color.RED);
        } else {
          imeStatusText.setText(R.string.string_enabled);
          imeStatusText.setTextColor(okColor);
        }
      } else {
        imeStatusText.setText(R.string.string_enabled);
        imeStatusText.setTextColor(okColor);
      }

      // TV status is enabled when usage access is granted or when the TV manager package is
      // installed; only then is the clear action sent to the monitor service.
      if (UsageAccessUtil.checkUsageAccess(context) || BaseUtils.checkPackageInstalled(context,
          "com.sellator.TVManager")) {
        tvStatusText.setText(R.string.string_enabled);
        tvStatusText.setTextColor(okColor);

        SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.clear");
      } else {
        tvStatusText.setText(R.string.string_disabled);
        tvStatusText.setTextColor(Color.RED);
      }

      SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
      // Re-reads the persisted flag so the labels match storage even if it changed while the
      // folder was hidden.
      volumeTriggerEnabled = sharedPrefsCtl.load(context, "enableVolumeTrigger", false);
      updateVolumeTriggerText(volumeTriggerEnabled);

      if (BaseUtils.checkPackageInstalled(context, "com.sellator.voiceusb")) {
        ((TextView) findViewById(R.id.text_usbvoice_installed)).setText(R.string.string_installed);
        ((TextView) findViewById(R.id.text_usbvoice_installed)).setTextColor(okColor);
      } else {
        ((TextView) findViewById(R.id.text_usbvoice_installed)).setText(R.string.string_not_installed);
        ((TextView) findViewById(R.id.text_usbvoice_installed)).setTextColor(Color.RED);
      }

      if (BaseUtils.checkPackageInstalled(context, "com.sellator.voiceble")) {
        ((TextView) findViewById(R.id.text_bleketv_installed)).setText(R.string.string_installed);
        ((TextView) findViewById(R.id.text_bleketv_installed)).setTextColor(okColor);
      } else {
        ((TextView) findViewById(R.id.text_bleketv_installed)).setText(R.string.string_not_installed);
        ((TextView) findViewById(R.id.text_bleketv_installed)).setTextColor(Color.RED);
      }
    } catch (Exception exc) {
      exc.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * A scan code of 0 is the stored default and is shown as not set; any other value is shown as
   * its number.
   */
  void updateScanCodeText(int scanCode) {
    if (scanCode == 0) {
      voiceKeyScanCodeText.setText(context.getString(R.string.text_not_set));
    } else {
      voiceKeyScanCodeText.setText(String.valueOf(scanCode));
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // Resolved before any status is drawn so the enabled labels get the ok colour and not 0.
    okColor = context.getResources().getColor(R.color.value_ok);
    imeStatusText = (TextView) findViewById(R.id.text_ime_status);
    tvStatusText = (TextView) findViewById(R.id.text_tv_status);
    checkImeButton = (Button) findViewById(R.id.button_ime_set);
    checkTvButton = (Button) findViewById(R.id.button_tv_settings);
    scanCodeButton = (Button) findViewById(R.id.button_voice_key_scan);
    voiceKeyScanCodeText = (TextView) findViewById(R.id.voice_key_scan_code);
    usbVoiceButton = (Button) findViewById(R.id.button_check_usbvoice);
    bleVoiceButton = (Button) findViewById(R.id.button_check_bleketv);
    volumeTriggerButton = (Button) findViewById(R.id.auto_scan_button);

    // Each click handler calls requestFocus first, so key-based handlers such as onKeyConfirm see
    // the clicked button as focused.
    usbVoiceButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            usbVoiceButton.requestFocus();
            runUsbCheck(AITestingFolder.this);
          }
        });

    bleVoiceButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            bleVoiceButton.requestFocus();
            runBleCheck(AITestingFolder.this);
          }
        });

    checkImeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            checkImeButton.requestFocus();
            if (!AccessibilityUtil.openAccessibilitySettings(context)) {
              SpeechUtils.toastShow(context, context.getString(R.string.string_open_ime_settings_failed));
            }
          }
        });

    checkTvButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            checkTvButton.requestFocus();
            if (!UsageAccessUtil.openUsageAccessSettings(context)) {
              SpeechUtils.toastShow(context, context.getString(R.string.string_open_usage_access_settings_failed));
            }
          }
        });

    channelId = BaseUtils.getChannelID(context);
    // Legacy devices get replacement spec and hint texts; on other devices the texts from the
    // layout stay.
    if (SystemHelper.isLegacyDevice(context)) {
      String legacyDeviceText = context.getString(R.string.text_legacy_device);
      ((TextView) findViewById(R.id.text_device_spec)).setText(legacyDeviceText);

      legacyDeviceText = context.getString(R.string.text_legacy_device_hint);
      ((TextView) findViewById(R.id.text_legacy_hint)).setText(legacyDeviceText);
    }

    SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
    // Missing preference falls back to 0, which updateScanCodeText shows as not set.
    int scanCode = sharedPrefsCtl.load(context, "voiceKeyScanCode", 0);
    updateScanCodeText(scanCode);

    scanCodeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            scanCodeButton.requestFocus();
            try {
              if (scanCodeDialog == null) {
                scanCodeDialog = new ScanCodeDialog(context);
                scanCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                    // Reads the captured code from the dialog before the field is cleared, then
                    // drops the reference so the next click creates a new dialog.
                    int scanCode = scanCodeDialog.getScanCode();
                    updateScanCodeText(scanCode);
                    scanCodeDialog = null;
                  }
                });
              }

              if (scanCodeDialog != null) {
                scanCodeDialog.show();
              }

            } catch (Exception exc) {
              exc.printStackTrace();
            }
          }
        });

    volumeTriggerEnabled = sharedPrefsCtl.load(context, "enableVolumeTrigger", false);
    updateVolumeTriggerText(volumeTriggerEnabled);

    volumeTriggerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        volumeTriggerButton.requestFocus();
        // The in-memory flag is flipped first so the labels, the monitor action and the saved
        // value all use the new state.
        volumeTriggerEnabled = !volumeTriggerEnabled;
        setVolumeTrigger(AITestingFolder.this, volumeTriggerEnabled);
        if (volumeTriggerEnabled) {
          SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action", "asr.aimic.volume.trigger.force.enable");
        } else {
          SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action", "asr.aimic.volume.trigger.force.cancel");
        }

        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        // Persisted after the monitor service is told, so refreshStatus and the next inflate read
        // the new value.
        sharedPrefsCtl.save(context, "enableVolumeTrigger", volumeTriggerEnabled);
        Launcher.getInstance().keyHandler.pauseFolder(6);
      }
    });
  }

  // what: 0 = check failed, 2 = already up to date; arg1: 1 = BLE tools, 2 = USB tools
  Handler voiceToolHandler = new Handler() {
    // The handler is created on the thread that builds the view, so these label changes run there
    // even though the messages come from worker threads.
    public void handleMessage(Message msg) {
      System.out.println("msg:" + msg);
      switch (msg.what) {
        case 0:
          // arg1 values other than 1 and 2 change nothing.
          if (msg.arg1 == 2) {
            usbVoiceButton.setText(R.string.install);
          } else if (msg.arg1 == 1) {
            bleVoiceButton.setText(R.string.install);
          }
          return;
        case 2:
          if (msg.arg1 == 2) {
            usbVoiceButton.setText(R.string.text_update);
          } else if (msg.arg1 == 1) {
            bleVoiceButton.setText(R.string.text_update);
          }
          return;
        default:
          return;
      }
    }
  };

  @Override
  public synchronized void onFocusChange(View view, boolean hasFocus) {
    // Only views with a tag become the folder's contentView; focus loss and untagged views leave
    // it as it was.
    if (hasFocus && view.getTag() != null) {
      contentView = view;
    }
  }

  /**
   * Static bridges used by the anonymous thread and listener classes to call the private instance
   * methods on the given folder.
   */
  static boolean isUpdateAvailable(AITestingFolder folder, String remoteVersion, int versionCode) {
    return folder.isNewerVersion(remoteVersion, versionCode);
  }

  static void setVolumeTrigger(AITestingFolder folder, boolean enabled) {
    folder.updateVolumeTriggerText(enabled);
  }

  static void runBleCheck(AITestingFolder folder) {
    folder.checkBleVoiceTools();
  }

  static void runUsbCheck(AITestingFolder folder) {
    folder.checkUsbVoiceTools();
  }
}
