/*
 * Shows a QR code that encodes a download URL with device details, a list of paired entries, and
 * an unbind button. A Handler drives two delayed jobs. Message 1011, queued 100 ms after
 * inflation, runs QrLoadTask, which resolves a user id off the UI thread and then builds, crops
 * and rounds the QR bitmap into the view. Message 1259 reloads the paired list from
 * SharedPreferences and re-enables PromptManager. hideFolder refreshes the list and registers this
 * Handler with AsrMqService, showFolder clears that registration, and an unbind click clears the
 * list and queues message 1259.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.device.SystemHelper;
import app.mqtt.AsrMqService;

import java.util.Iterator;
import java.util.Map;

import dialog.QrCodeDialog;

import prompt.manager.PromptManager;

public class AIPhoneCtrolFolder extends FolderBase {
    final int folderId = 0;
    Context context;
    private Button unbindButton;
    private LinearLayout qrContainer;
    private String siteUrl = "http://downloads.example/";
    /**
     * Created on the first QR click once the bitmap is ready, and reset to null when dismissed, so
     * the next click builds a fresh dialog.
     */
    private QrCodeDialog qrDialog = null;
    /**
     * Stays null until buildQrCode finishes; the QR click checks it to choose between a not-ready
     * toast and the dialog.
     */
    private Bitmap qrBitmap = null;
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The callback returns false, so after this switch the Handler's own handleMessage
            // also runs.
            switch (msg.what) {
                // paired list changed
                case 1259:
                    showPairedList();
                    PromptManager.getInstance(context).setEnabled(true);
                    break;
                // load the QR code
                case 1011:
                    // Each 1011 message starts a new QrLoadTask, so the bitmap is rebuilt every
                    // time this message arrives.
                    new QrLoadTask().execute();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public AIPhoneCtrolFolder(Context context) {
        super(context);
        this.context = context;
    }

    public AIPhoneCtrolFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AIPhoneCtrolFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public static FolderBase obtainPhoneCtrolFolder(Launcher launcher, int type) {
        return (FolderBase) FolderBase.inflateFolderLayout(launcher, type);
    }

    private void showPairedList() {
        // MODE_MULTI_PROCESS makes the preferences reload when changed on disk, so entries written
        // by another process are seen.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.sellator.sylelin.paired.list",
                Context.MODE_MULTI_PROCESS);
        // The text starts with the localized prefix, and each stored value is appended followed by
        // a run of spaces in the map's iteration order; with no entries only the prefix is shown.
        String dataStr = context.getString(R.string.aimusic_paired_list);
        // Any failure, such as a stored value that is not a String, is swallowed, and the text
        // view keeps its previous content.
        try {
            Map<String, ?> pairedLists = preferences.getAll();
            Iterator<? extends Map.Entry<String, ?>> it = pairedLists.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ?> entry = it.next();
                dataStr += (String) entry.getValue() + "          ";
            }
            TextView pairedTextView = (TextView) findViewById(R.id.pair_info_name);
            pairedTextView.setText(dataStr);
        } catch (Exception e) {
        }
    }

    private void buildQrCode(String pageUrl, String sender) {
        // Legacy devices get an alternate title and step texts; in each text a fixed word is
        // swapped for another word or, in step two, for this app's name.
        if (SystemHelper.isLegacyDevice(context)) {
            TextView textTitle = (TextView) findViewById(R.id.small_title);
            textTitle.setText(R.string.drawer_aiphone_title_legacy);

            String tip1 = WordsUtils.replaceSpecialWord(
                    context.getString(R.string.download_help_tip1_legacy), "星河精灵",
                    "智慧精灵");
            TextView step1 = (TextView) findViewById(R.id.steptv1);
            step1.setText(tip1);
            String tip2 = WordsUtils.replaceSpecialWord(
                    context.getString(R.string.download_help_tip2_legacy), "星河语音",
                    BaseUtils.getAppName(context));
            TextView step2 = (TextView) findViewById(R.id.steptv2);
            step2.setText(tip2);
            String tip3 = WordsUtils.replaceSpecialWord(
                    context.getString(R.string.download_help_tip3_legacy), "星河精灵",
                    "智慧精灵");
            TextView step3 = (TextView) findViewById(R.id.steptv3);
            step3.setText(tip3);
        }
        // Requested QR edge length in pixels; the padding is cropped from it below.
        int width = getResources().getDimensionPixelSize(R.dimen.download_qr_width);
        // These defaults are sent when the package lookup fails: version_code 0 and an empty
        // version_name.
        int versionCode = 0;
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuffer query = new StringBuffer();
        // The parameters are appended to pageUrl in this order, for example sender abc gives
        // download.html?sl=abc&uuid=<soft
        // UUID>&version_code=<code>&version_name=<name>&channel_tag=<channel>&model=<model>.
        query.append("?sl=").append(sender).append("&uuid=").append(CustomerController.getInstance(context).getSoftUUID())
                .append("&version_code=").append(versionCode).append("&version_name=").append(versionName).append("&channel_tag=").append(SystemHelper.getChannelName(context))
                .append("&model=").append(BaseUtils.getDeviceModel());
        pageUrl += query.toString();
        Bitmap qrbmp = BaseUtils.createQRImage(pageUrl,
                width,
                context.getResources().getColor(R.color.White));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.small_double_padding);
        // crop the padding off every side
        Bitmap bitmap = Bitmap.createBitmap(qrbmp, padding, padding, qrbmp.getWidth() - padding * 2, qrbmp.getHeight() - padding * 2);
        // This rounded bitmap is what both the inline ImageView and the dialog display.
        qrBitmap = BaseUtils.getRoundBitmap(bitmap, context.getResources().getDimensionPixelSize(R.dimen.normal_padding));
        ScreenUtils.setCustomDensity(context);
        ((ImageView) findViewById(R.id.download_code)).setImageBitmap(qrBitmap);
        ((ImageView) findViewById(R.id.download_code)).setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onKeyBack(KeyEvent event) {
        // Back is claimed only while unbindButton has focus, and tab focus moves only on key-down.
        if (unbindButton.isFocused()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(folderId);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyMenu(KeyEvent event) {
        // Both branches return true, so Menu is always consumed; focus moves to tab folderId only
        // on key-down while the button or the QR container has focus.
        if (unbindButton.isFocused() || qrContainer.isFocused()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(folderId);
            return true;
        }
        return true;
    }

    @Override
    public boolean onKeyConfirm(KeyEvent event) {
        return (unbindButton.isFocused() || qrContainer.isFocused());
    }

    @Override
    public boolean onKeyNavigate(KeyEvent event) {
        // From the QR container, a navigate key-down moves focus to the tab and scrolls the panel
        // back to the top, and key-up is still claimed.
        if (qrContainer.isFocused()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(folderId);
                ((ScrollView) findViewById(R.id.scrollview)).smoothScrollTo(0, 0);
            }
            return true;
        }
        return false;
    }

    @Override
    public void showFolder() {
        // Clears the status handler that hideFolder gives to AsrMqService.
        AsrMqService.getInstance(context).setStatusHandler(null);
    }

    @Override
    public void hideFolder() {
        // Refreshes the list immediately, then registers handler with AsrMqService.
        showPairedList();
        AsrMqService.getInstance(context).setStatusHandler(handler);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        unbindButton = (Button) findViewById(R.id.unbind_button);
        unbindButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                unbindButton.requestFocus();
                // The list is cleared and its refresh queued 500 ms later; removing any pending
                // 1259 first means rapid clicks leave only one refresh queued.
                AsrMqService.getInstance(context).clearPairedList(context);
                handler.removeMessages(1259);
                handler.sendEmptyMessageDelayed(1259, 500L);

                // Text size is set through the toast's default view; if that view is not a
                // LinearLayout whose first child is a TextView, the exception is printed and no
                // toast is shown.
                try {
                    Toast toast = Toast.makeText(context.getApplicationContext(), "已清除绑定信息！！", Toast.LENGTH_SHORT);
                    LinearLayout layout = (LinearLayout) toast.getView();
                    TextView tv = (TextView) layout.getChildAt(0);
                    tv.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_sz_normal));
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        qrContainer = (LinearLayout) findViewById(R.id.qr_code_container);
        qrContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                qrContainer.requestFocus();
                // qrBitmap is null until QrLoadTask finishes, so early clicks only get a not-ready
                // toast.
                if (qrBitmap == null) {
                    try {
                        Toast toast = Toast.makeText(context.getApplicationContext(), "二维码未准备好，稍后再试！！", Toast.LENGTH_SHORT);
                        LinearLayout layout = (LinearLayout) toast.getView();
                        TextView tv = (TextView) layout.getChildAt(0);
                        tv.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_sz_normal));
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                try {
                    if (qrDialog == null) {
                        qrDialog = new QrCodeDialog(context);
                        qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                qrDialog = null;
                            }
                        });
                    }
                    if (qrDialog != null) {
                        // The dialog is shown before the bitmap is handed over; clicking again
                        // while the dialog exists reshows it with the current bitmap.
                        qrDialog.show();
                        qrDialog.setQrBitmap(qrBitmap);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The first QR build is deferred 100 ms past inflation, and any earlier pending request is
        // dropped so only one is queued.
        handler.removeMessages(1011);
        handler.sendEmptyMessageDelayed(1011, 100L);

    }

    @Override
    public synchronized void onFocusChange(View v, boolean isFocused) {
        // Records the last focused view that carries a tag; focus loss never clears contentView.
        if (isFocused && v.getTag() != null) {
            contentView = v;
        }
    }


    /**
     * Used only for its callbacks; the String result is always null.
     */
    private class QrLoadTask extends AsyncTask<String, Integer, String> {
        private String pageUrl;
        String userId;

        @Override
        protected void onPreExecute() {
            // The page URL is fixed on the UI thread before the background step runs.
            pageUrl = siteUrl + "/download.html";
        }

        @Override
        protected String doInBackground(String... params) {
            // The customer id is read off the UI thread; if it is null or empty, the channel ID is
            // sent as the sender instead.
            userId = CustomerController.getInstance(context).getCustomerId();
            if (TextUtils.isEmpty(userId)) {
                userId = BaseUtils.getChannelID(context);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, which buildQrCode needs because it updates views.
            buildQrCode(pageUrl, userId);
        }
    }
}
