package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;

/**
 * Learns the scan code of the remote's voice key: the next key that is not a navigation key is
 * taken, OK saves it as "voiceKeyScanCode" and closes, clear sets it back to 0 (not set).
 */
public class ScanCodeDialog extends Dialog {
    private Context context;
    private int scanCode;
    private TextView keyCodeText;

    public ScanCodeDialog(Context context) {
        super(context);
        this.context = context;
        scanCode = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(context, "voiceKeyScanCode", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scan_code);
        keyCodeText = (TextView) findViewById(R.id.textKeyCode);
        showScanCode();
        findViewById(R.id.voiceKeySetting_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanCode = 0;
                showScanCode();
            }
        });
        findViewById(R.id.voiceKeySetting_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "voiceKeyScanCode", scanCode);
                dismiss();
            }
        });
    }

    private void showScanCode() {
        keyCodeText.setText(scanCode == 0 ? context.getString(R.string.text_not_set) : String.valueOf(scanCode));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
            default:
                scanCode = event.getScanCode();
                showScanCode();
                return true;
        }
    }

    /**
     * The saved scan code once the dialog is closed; 0 means not set.
     */
    public int getScanCode() {
        return new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(context, "voiceKeyScanCode", 0);
    }
}
