/*
 * Shows a progress dialog with a text message, using a layout chosen by AuthManager.isSupported().
 * setMessage may be called before or while the dialog is showing: the text view is updated at once
 * only while the dialog is showing, and otherwise the onShow listener applies the stored message.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context ctx) {
        super(ctx, R.style.ProgressDialog);
    }


    String message;
    public void setMessage(String message) {
        this.message = message;
        // Before the dialog is shown the content view may not exist yet, so the text is only
        // stored and onShow applies it.
        if (isShowing()) {
            TextView tv = (TextView)findViewById(R.id.msg);
            tv.setText(this.message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AuthManager.isSupported() ? R.layout.dialog_progress_dark : R.layout.dialog_progress);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView tv = (TextView)findViewById(R.id.msg);
                tv.setText(message);

                findViewById(R.id.layoutProgress).bringToFront();
            }
        });
    }


}
