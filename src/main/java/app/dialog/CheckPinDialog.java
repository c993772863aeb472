/*
 * Asks for the stored PIN and reports the outcome to an optional PinListener when the dialog
 * closes. The field is checked as soon as it holds four characters. A mismatch with getPinCode()
 * shows a toast and keeps the dialog open, while a match dismisses it. The dismiss listener
 * compares the field again, so any way of closing, including back, gives onAccepted() only when
 * the text equals the PIN and onRejected(-1) otherwise.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class CheckPinDialog extends Dialog {

		EditText pinInput;
		Button okButton;
		AuthManager settings;

		private PinListener listener;
		private WeakReference<Context> contextRef;
		public CheckPinDialog(Context context){
		super(context, R.style.MyDialog);
		contextRef = new WeakReference<>(context);
		settings = MyApplicationMain.getIptvAuth();
	}

	private void showMessage(int textId) {
		Toast.makeText(contextRef.get(), textId, Toast.LENGTH_SHORT).show();
	}

	public interface PinListener {
		void onRejected(int msg_id);
		void onAccepted();
	}
	/**
	 * Returns this so the call can be chained after the constructor; without a listener, closing
	 * reports nothing.
	 */
	public CheckPinDialog setListener(PinListener listener) {
		this.listener = listener;
		return this;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_checkpin);

		pinInput = (EditText)findViewById(R.id.current_pin);

		pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Open keyboard
					((InputMethodManager) contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE)).
						showSoftInput(pinInput, 0);
				} else {
					((InputMethodManager) contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE)).
						hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
				}
			}
		});

		pinInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String inputText = s.toString();
				// Text longer than four characters is never checked here. After a wrong entry, the
				// check fires again only once the length comes back to four.
				if (inputText.length()==4) {
					if (!settings.getPinCode().equals(inputText)) {
						showMessage(R.string.wrong_password);
					} else {
						dismiss();
					}
				}
			}
		});

		okButton = (Button)findViewById(R.id.btnOk);
		okButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					v.setBackgroundResource(R.drawable.white_rectangle_selector);
				else v.setBackgroundResource(R.drawable.button_border);
			}
		});


		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Clearing on show means a reused dialog does not carry its last entry into the
				// dismiss-time comparison.
				pinInput.setText("");
				pinInput.requestFocus();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null) {
					if (settings.getPinCode().equals(pinInput.getText().toString())) {
						listener.onAccepted();
					} else {
						// This dialog always passes -1 as the argument.
						listener.onRejected(-1);
					}
				}
			}
		});

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
}
