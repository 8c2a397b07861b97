/*
 * Shows the page tied to tab 7, whose single status button starts an update check on a worker
 * thread. The thread checks the network, fetches update info from the configured URL and compares
 * it with the installed versionCode. It then sends one of four codes to the handler, which either
 * sets a status text on the button or opens UpdateDialog2. The key handlers move focus from this
 * page back to tab 7 through the launcher's TabRadioLayout and report whether they consumed each
 * key.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.ScreenUtils;

import app.device.SystemHelper;

import app.update3.UpdateDialog2;

public class AIAboutFolder extends FolderBase {
    /**
     * Index of this page's tab, passed to focusTab. It must match the tab whose right-focus target
     * is this page's status button.
     */
    final int folderIndex = 7;
    Handler handler;
    private Button statusButton;
    Context context;

    public AIAboutFolder(Context context) {
        super(context);
        // The no-argument Handler binds to the Looper of the thread that constructs this view, so
        // results sent from the worker are handled there and not on the worker. All three
        // constructors build the same handler, so a change to the codes must be made in each copy.
        handler = new Handler() {

            // 0: check failed, 1: update available, 2: up to date, 3: no network
            @Override
            public void handleMessage(Message msg) {
                System.out.println("msg:" + msg);
                switch (msg.what) {
                    case 0:
                        statusButton.setText(2131755150);
                        break;
                    case 1:
                        // Code 1 leaves the button text unchanged and hands off to startUpdate.
                        startUpdate();
                        break;
                    case 2:
                        statusButton.setText(2131755199);
                        break;
                    case 3:
                        statusButton.setText(2131755320);
                        break;
                }
            }

        };
        this.context = context;
    }

    public AIAboutFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                System.out.println("msg:" + msg);
                switch (msg.what) {
                    case 0:
                        statusButton.setText(2131755150);
                        break;
                    case 1:
                        startUpdate();
                        break;
                    case 2:
                        statusButton.setText(2131755199);
                        break;
                    case 3:
                        statusButton.setText(2131755320);
                        break;
                }
            }

        };
        this.context = context;
    }

    public AIAboutFolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                System.out.println("msg:" + msg);
                switch (msg.what) {
                    case 0:
                        statusButton.setText(2131755150);
                        break;
                    case 1:
                        startUpdate();
                        break;
                    case 2:
                        statusButton.setText(2131755199);
                        break;
                    case 3:
                        statusButton.setText(2131755320);
                        break;
                }
            }

        };
        this.context = context;
    }

    /**
     * Inflates the folder layout for type through FolderBase; onFinishInflate then wires up the
     * status button.
     */
    public static FolderBase createFolder(Launcher launcher, int type) {
        return (FolderBase) FolderBase.inflateFolderLayout(
                launcher, type);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        statusButton = (Button) findViewById(R.id.button2);
        statusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                statusButton.requestFocus();
                checkForUpdate();
            }

        });
    }

    /**
     * Runs the check off the calling thread and reports only through handler messages, so the
     * worker never touches the button. Each call starts a new thread.
     */
    private void checkForUpdate() {
        System.out.println("check");
        new Thread() {

            @Override
            public void run() {
                // Without a network, no request is made and code 3 is sent.
                if (!BaseUtils.isNetworkAvailable(context)) {
                    handler.sendEmptyMessage(3);
                    return;
                }
                try {
                    boolean isUpdateAvailable = false;
                    UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(SystemHelper.getUpdateUrl(context));
                    // Any exception from the fetch or from reading the installed versionCode lands
                    // in the catch below and sends code 0.
                    int curVersion = context.getPackageManager().getPackageInfo(
                                                    context.getPackageName(), 0).versionCode;
                    // A null updateInfo leaves isUpdateAvailable false, so it sends code 2 ("up to
                    // date") and not a failure code.
                    if (null != updateInfo) {
                        isUpdateAvailable = UpdateDialog2.isUpdateAvailable(updateInfo.version, updateInfo.targetVersion, curVersion, true);
                    }

                    if (isUpdateAvailable) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }

        }.start();
    }

    /**
     * Keeps the last focused view that carries a tag as contentView. Losing focus keeps the
     * earlier value, and TabRadioLayout clears it when tab 7's focus changes.
     */
    @Override
    public synchronized void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && v.getTag() != null) {
            this.contentView = v;
        }
    }

    /**
     * Runs on the handler's thread. Any exception from building or running the dialog is only
     * printed, and the button keeps its current text.
     */
    private void startUpdate() {
        try {
            UpdateDialog2 updateDialog = new UpdateDialog2(context, true);
            updateDialog.checkForUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While the status button has focus, this consumes both down and up events but moves focus to
     * tab 7 only on down, so one press moves focus once. Otherwise the key is left to the caller.
     */
    @Override
    public boolean onKeyBack(KeyEvent e) {
        if (this.statusButton.isFocused()) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                Launcher launcher = Launcher.getInstance();
                launcher.keyHandler.contentLayout.tabRadioLayout.focusTab(folderIndex);
            }
            return true;
        }
        return false;
    }

    /**
     * In right-to-left layouts it only swallows the key when the status button has focus.
     * Otherwise it always consumes the key and, on down, sends focus to tab 7 whichever view in
     * the page holds focus.
     */
    @Override
    public boolean onKeyMenu(KeyEvent e) {
        if (ScreenUtils.isRTL) {
            if (statusButton.isFocused()) {
                return true;
            }
            return false;
        }
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            Launcher launcher = Launcher.getInstance();
            launcher.keyHandler.contentLayout.tabRadioLayout.focusTab(folderIndex);
        }
        return true;
    }

    /**
     * This mirrors onKeyMenu. Right-to-left layouts always consume the key and return to the tab
     * on down, while left-to-right layouts only swallow the key when the status button has focus.
     */
    @Override
    public boolean onKeyConfirm(KeyEvent e) {
        if (ScreenUtils.isRTL) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                Launcher launcher = Launcher.getInstance();
                launcher.keyHandler.contentLayout.tabRadioLayout.focusTab(folderIndex);
            }
            return true;
        }
        if (statusButton.isFocused()) {
            return true;
        }
        return false;
    }

    /**
     * Moves focus back to tab 7 the same way as onKeyBack, for navigation keys while the status
     * button has focus.
     */
    @Override
    public boolean onKeyNavigate(KeyEvent e) {
        if (statusButton.isFocused()) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                Launcher launcher = Launcher.getInstance();
                launcher.keyHandler.contentLayout.tabRadioLayout.focusTab(folderIndex);
            }
            return true;
        }
        return false;
    }

    @Override
    public void showFolder() {

    }

    @Override
    public void hideFolder() {

    }
}
