/*
 * Runs a four-digit PIN entry dialog built from four number pickers, each given a reference to
 * this dialog and chained so focus moves from one digit to the next. Entered text from readPin is
 * checked by verifyPin against the PIN held by AuthManager. A match sets pinAccepted and dismisses
 * the dialog, and the dismiss listener turns that flag into onSuccess or onFailed. Keys other than
 * digits, D-pad and Enter close the dialog while dismissable is true.
 */
package com.valvibex.vodauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.widget.PinNumberPicker;

public class PinDialog extends Dialog {
	private final String tag = PinDialog.class.getSimpleName();

	/**
	 * Called once per dismissal from the dismiss listener; onFailed gets the last key code seen by
	 * onKeyDown, which is 0 if no key was pressed.
	 */
	public interface PinResultListener {
		public void onSuccess();

		public void onFailed(int keyCode);
	}

	private PinResultListener resultListener;

	/**
	 * Picker layout ids in entry order; this order sets both the focus chain and the digit order
	 * readPin concatenates.
	 */
	private static final int[] pickerIds = new int[] { R.id.first, R.id.second,
			R.id.third, R.id.fourth };

	AuthManager passwordStore;

	private PinNumberPicker[] pickers;
	/**
	 * Nothing in this class assigns false, so unhandled keys close the dialog rather than being
	 * swallowed.
	 */
	private boolean dismissable = true;
	private Context context;

	public PinDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		// verifyPin asks this store for the PIN on each call rather than caching it.
		passwordStore = MyApplicationMain.getVodAuth();
	}

	/**
	 * Converts each character by subtracting '0', so "4071" becomes {4,0,7,1}; charAt throws if
	 * the stored PIN is shorter than four characters.
	 */
	private int[] getPinDigits() {
		String password = passwordStore.getPinCode();
		int[] digits = new int[4];

		digits[0] = password.charAt(0) - '0';
		digits[1] = password.charAt(1) - '0';
		digits[2] = password.charAt(2) - '0';
		digits[3] = password.charAt(3) - '0';

		return digits;
	}

	/**
	 * After a wrong entry, reapplies the 0–9 range to every picker and returns focus to the first
	 * so entry restarts from the left.
	 */
	private void resetPickers() {
		for (PinNumberPicker picker : pickers) {
			picker.setValueRange(0, 9);
		}

		pickers[0].requestFocus();
	}

	private void showToast(int textId) {
		Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Exact string comparison, so a leading zero must match; pinAccepted is set before dismiss()
	 * because the dismiss listener reads it to choose onSuccess.
	 */
	public void verifyPin(String password) {
		Log.i(tag, "@@@@ done: pin");
		if (password.equals(passwordStore.getPinCode())) {
			pinAccepted = true;
			dismiss();
		} else {
			resetPickers();
			showToast(R.string.wrong_password);
		}
	}

	/**
	 * Appends each picker's value in pickerIds order, so 1,2,3,4 gives "1234"; an
	 * IllegalStateException from any picker yields "" instead of a partial PIN.
	 */
	public String readPin() {
		String password = "";
		try {
			for (PinNumberPicker picker : pickers) {
				picker.updateText();
				password += picker.getValue();
			}
		} catch (IllegalStateException e) {
			password = "";
		}
		return password;
	}

	/**
	 * Returns this so the listener can be set and show() called in one chain.
	 */
	public PinDialog setResultListener(PinResultListener listener) {
		this.resultListener = listener;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vod_passwd_dialog2);
		PinNumberPicker.loadResources(getContext());
		pickers = new PinNumberPicker[pickerIds.length];

		for (int i = 0; i < pickerIds.length; i++) {
			pickers[i] = findViewById(pickerIds[i]);
			pickers[i].setValueRange(0, 9);
			pickers[i].setPinDialog(this);
			pickers[i].updateFocus();
		}

		// Stops one short so the fourth picker has no successor and the chain ends there.
		for (int i = 0; i < pickerIds.length - 1; i++) {
			pickers[i].setNextNumberPicker(pickers[i + 1]);
		}

		Handler mHandler = new Handler();

		final Runnable mRunnable = new Runnable() {
			public void run() {
				dismiss();
			}
		};

		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Log.d(tag, "onShow");
				// Cleared on every show so a dialog reused after success starts as not accepted.
				pinAccepted = false;
				getPinDigits();
			}
		});

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The listener is optional; without one, dismissal reports nothing.
				if (resultListener != null) {
					if (pinAccepted) {
						resultListener.onSuccess();
					} else {
						resultListener.onFailed(lastKeyCode);
					}
				}
			}
		});
	}

	private boolean pinAccepted;
	private int lastKeyCode;

	// Digits, D-pad and Enter are handled by the pickers; any other key closes the dialog.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(tag, "onKeyDown: @@@@");
		// Recorded before any dispatch so onFailed can report the key that closed the dialog.
		this.lastKeyCode = keyCode;
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_ENTER:
			break;
		default:
			// When dismissed, the key still reaches super.onKeyDown; when not dismissable it is
			// consumed here.
			if (dismissable) {
				this.dismiss();
			} else {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(tag, "@@@@ KeyCode");
		switch (keyCode) {
		// Back already fell into default in onKeyDown; here it dismisses again on release and then
		// reaches super.onKeyUp.
		case KeyEvent.KEYCODE_BACK:
			this.dismiss();
			break;
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_ENTER:
			return super.onKeyUp(keyCode, event);

		default:
			if (dismissable) {
				this.dismiss();
			} else {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

}
