/*
 * Lets the user change the PIN held by the AuthManager returned from MyApplicationMain.getVodAuth.
 * Pressing OK first checks the current PIN, then requires the new PIN and its repeat to match and
 * be exactly four characters long. A failed check shows a toast and leaves the dialog open with
 * its entries. Success stores the PIN, shows a toast and dismisses. The three fields are cleared
 * each time the dialog is shown, and only the back key reports to PinChangeListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.AuthManager;

import java.lang.ref.WeakReference;

public class PinDialog extends Dialog {
    EditText currentPinInput;
    EditText newPinAgainInput;
    EditText newPinInput;
    AuthManager settings;
    Button okButton;
    /**
     * Not null-checked before use in onBackPressed, so it must be non-null.
     */
    private PinChangeListener listener;
    private WeakReference<Context> contextRef;

    public interface PinChangeListener {
        void onPinResult(int result);
    }

    @Override
    public void onBackPressed() {
        dismiss();
        // dismiss runs before the callback. -1 is the only result this class sends, and a
        // successful change on OK does not call the listener.
        this.listener.onPinResult(-1);
    }

    public PinDialog(Context context, PinChangeListener listener) {
        super(context, R.style.MyDialog);
        this.contextRef = new WeakReference<>(context);
        this.settings = MyApplicationMain.getVodAuth();
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_changepin);
        this.okButton = (Button) findViewById(R.id.btnOk);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentPin = PinDialog.this.currentPinInput.getText().toString();
                String newPin = PinDialog.this.newPinInput.getText().toString();
                String newPinAgain = PinDialog.this.newPinAgainInput.getText().toString();
                // The match is an exact string comparison, so spaces around a correct PIN make it
                // fail. The call throws if getPinCode returns null.
                if (!PinDialog.this.settings.getPinCode().equals(currentPin)) {
                    Toast.makeText(PinDialog.this.contextRef.get(), PinDialog.this.contextRef.get().getString(R.string.current_ping_wrong), Toast.LENGTH_SHORT).show();
                } else if (!newPin.equals(newPinAgain) || newPin.length() != 4) {
                    Toast.makeText(PinDialog.this.contextRef.get(), PinDialog.this.contextRef.get().getString(R.string.check_new_pin), Toast.LENGTH_SHORT).show();
                } else {
                    // The new PIN is saved only after both checks pass. The current-PIN field is
                    // not re-read afterwards.
                    PinDialog.this.settings.setPinCode(newPin);
                    Toast.makeText(PinDialog.this.contextRef.get(), PinDialog.this.contextRef.get().getString(R.string.pin_changed), Toast.LENGTH_SHORT).show();
                    PinDialog.this.dismiss();
                }
            }
        });
        this.okButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                    ((InputMethodManager) PinDialog.this.contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return;
                }
                v.setBackgroundResource(R.drawable.button_border);
            }
        });
        // These fields are assigned after the click listener is attached. That is fine because
        // clicks only arrive once the dialog is showing.
        this.currentPinInput = (EditText) findViewById(R.id.current_pin);
        this.newPinInput = (EditText) findViewById(R.id.new_pin);
        this.newPinAgainInput = (EditText) findViewById(R.id.new_pin_again);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clearing on every show means entries from an earlier, failed attempt never carry
                // over.
                PinDialog.this.currentPinInput.setText("");
                PinDialog.this.newPinInput.setText("");
                PinDialog.this.newPinAgainInput.setText("");
                PinDialog.this.currentPinInput.requestFocus();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
