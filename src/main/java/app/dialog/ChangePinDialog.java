/*
 * Shows a form for changing the stored PIN, with fields for the current PIN, the new PIN and its
 * confirmation. The OK click first checks the current entry against AuthManager's getPinCode(). It
 * then requires the new entry to match its confirmation and to be exactly four characters before
 * calling savePinCode() and dismissing. Each failed check shows a toast and leaves the dialog
 * open. The show listener clears all three fields, so every showing starts empty, and the result
 * listener is called only from the back key, with -1.
 */
package app.dialog;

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

import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;

import java.lang.ref.WeakReference;

public class ChangePinDialog extends Dialog {

	EditText currentPinInput;
	EditText newPinInput;
	EditText confirmPinInput;
	Button okButton;
	AuthManager settings;

	/**
	 * Receives -1 when the user backs out; a successful change dismisses the dialog without
	 * calling it.
	 */
	private ResultListener resultListener;
	/**
	 * Toasts and the input method service are both reached through get() on this reference.
	 */
	private WeakReference<Context> contextRef;

	public ChangePinDialog(Context context, ResultListener resultListener){
		super(context, R.style.MyDialog);
		contextRef = new WeakReference<>(context);
		settings = MyApplicationMain.getIptvAuth();
		this.resultListener = resultListener;
	}

	@Override public void onBackPressed() {
		dismiss();
		resultListener.onResult(-1);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_changepin);

		okButton = (Button)findViewById(R.id.btnOk);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				String currentPin = currentPinInput.getText().toString();
				String newPin = newPinInput.getText().toString();
				String confirmPin = confirmPinInput.getText().toString();
				// The checks run in order, so a wrong current PIN is reported even when the new
				// entries are also bad; with a correct current PIN, a new PIN of 123 confirmed as
				// 123 still fails the length test.
				if (!settings.getPinCode().equals(currentPin))
					Toast.makeText(contextRef.get(),contextRef.get().getString(R.string.current_ping_wrong),Toast.LENGTH_SHORT).show();
				else if (!newPin.equals(confirmPin) || newPin.length()!=4)
					Toast.makeText(contextRef.get(),contextRef.get().getString(R.string.check_new_pin),Toast.LENGTH_SHORT).show();
				else {
					settings.savePinCode(newPin);
					Toast.makeText(contextRef.get(),contextRef.get().getString(R.string.pin_changed),Toast.LENGTH_SHORT).show();
					dismiss();
				}
			}
		});
		// Gaining focus swaps in the focused drawable and hides the soft keyboard for this window;
		// losing focus restores the border drawable.
		okButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					v.setBackgroundResource(R.drawable.white_rectangle_selector);
					((InputMethodManager)contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE)).
						hideSoftInputFromWindow(v.getWindowToken(), 0);
				} else {
					v.setBackgroundResource(R.drawable.button_border);
				}
			}
		});

		// These lookups run after the click listener is attached, which works because the handler
		// reads the fields only when a click happens.
		currentPinInput = (EditText)findViewById(R.id.current_pin);
		newPinInput = (EditText)findViewById(R.id.new_pin);
		confirmPinInput = (EditText)findViewById(R.id.new_pin_again);

		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				currentPinInput.setText("");
				newPinInput.setText("");
				confirmPinInput.setText("");
				currentPinInput.requestFocus();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/* Interface callback class */
	public static interface ResultListener {
		void onResult(int result);
	}
}
