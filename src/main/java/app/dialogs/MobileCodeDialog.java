/*
 * Shows a stored promo code as text and as a QR image each time the dialog appears. The work runs
 * in the show listener, after onCreate has set the layout. It reads the code from the shared
 * preferences held statically by AuthManager and sizes the image from the activity's display
 * metrics.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.AuthManager;
import com.valvibex.vodauth.MainActivity;
import com.google.zxing.BarcodeFormat;

import java.lang.ref.WeakReference;

import app.media.QrEncoder;

public class MobileCodeDialog extends Dialog {
    /**
     * Held weakly so the dialog does not keep the activity alive; the show listener dereferences
     * it each time the dialog appears.
     */
    private WeakReference<MainActivity> activityRef;
    public interface MobileCodeListener {
    }

    public MobileCodeDialog(MainActivity vodActivity, MobileCodeListener listener) {
        super(vodActivity, R.style.MyDialog);
        this.activityRef = new WeakReference<>(vodActivity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qr);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                MainActivity main = activityRef.get();
                AuthManager authManager = main.authManager;
                // A missing key reads as the empty string, which skips both the text and the QR
                // image.
                String promo = AuthManager.prefs.getString("mobile_promo_key", "");
                if(!promo.equals("")){
                    ((TextView)findViewById(R.id.tvCode)).setText(promo);
                    try {
                        // Converts 300 dp to pixels so the code has the same physical size on any
                        // screen; at density 3.0 this gives 900 px.
                        float qrSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  300,
                                activityRef.get().getResources().getDisplayMetrics());
                        // Width and height get the same truncated pixel value, giving a square
                        // image; a null result leaves the image view unchanged.
                        Bitmap b = QrEncoder.encodeAsBitmap(promo, BarcodeFormat.QR_CODE, (int)qrSizePx, (int)qrSizePx);
                        if(b != null) {
                            ImageView im = (ImageView) findViewById(R.id.ivCode);
                            im.setImageBitmap(b);
                        }
                    }catch (Exception ex){}
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

}
