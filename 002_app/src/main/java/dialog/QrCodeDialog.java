package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sellator.quavador.R;

/**
 * Shows the phone-control download QR code large enough to scan from the sofa.
 */
public class QrCodeDialog extends Dialog {

    public QrCodeDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_qr_code);
    }

    public void setQrBitmap(Bitmap bitmap) {
        ((ImageView) findViewById(R.id.phone_download_qrcode)).setImageBitmap(bitmap);
    }
}
