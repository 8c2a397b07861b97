package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.sellator.quavador.R;
import com.sellator.quavador.utils.SpeechUtils;

/**
 * Float-ball settings: shows the ball in its two sizes; choosing one shows the float ball again
 * and closes the dialog.
 */
public class SettingsDialog extends Dialog {

    public SettingsDialog(final Context context) {
        super(context);
        setContentView(R.layout.dialog_float_ball_settings);
        View.OnClickListener showBall = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeechUtils.showFloatBall(context);
                dismiss();
            }
        };
        findViewById(R.id.img_ball).setOnClickListener(showBall);
        findViewById(R.id.img_big_ball).setOnClickListener(showBall);
    }
}
