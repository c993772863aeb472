package com.valvibex.vodauth.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.PinDialog;

/**
 * One digit of the PIN prompt: a digit key sets it, UP/DOWN step it, and the digit or OK moves on
 * to the next picker; on the last one the dialog checks the whole PIN.
 */
public class PinNumberPicker extends TextView {
	/**
	 * These colours are shared by all pickers. Until loadResources runs, both stay 0.
	 */
	static int focusedColor;
	static int normalColor;

	int minValue;
	int maxValue;
	/**
	 * -1 means no digit yet. getValue and updateText throw while the value is outside min..max.
	 */
	int value = -1;
	PinDialog dialog;
	PinNumberPicker nextPicker;

	public PinNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The colours of a focused and an unfocused digit. */
	public static void loadResources(Context context) {
		focusedColor = ContextCompat.getColor(context, R.color.accent);
		normalColor = ContextCompat.getColor(context, R.color.default_text_dark);
	}

	/** Sets the range and clears the digit. */
	public void setValueRange(int min, int max) {
		minValue = min;
		maxValue = max;
		value = -1;
		setText("-");
	}

	public void setPinDialog(PinDialog dialog) {
		this.dialog = dialog;
	}

	public void setNextNumberPicker(PinNumberPicker picker) {
		nextPicker = picker;
	}

	public void updateFocus() {
		setTextColor(isFocused() ? focusedColor : normalColor);
	}

	/** Shows the digit; throws IllegalStateException while none is set. */
	public void updateText() {
		getValue();
		setText("" + value);
	}

	public int getValue() {
		if (value < minValue || value > maxValue) {
			throw new IllegalStateException("no digit");
		}
		return value;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// A digit outside min..max makes updateText throw, for example 9 with a range of 0..5.
			value = keyCode - KeyEvent.KEYCODE_0;
			updateText();
			next();
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// Wraps from max to min. From the unset -1 it gives 0.
			value = value < maxValue ? value + 1 : minValue;
			updateText();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Wraps from min to max. From the unset -1 it gives max when min is 0 or more.
			value = value > minValue ? value - 1 : maxValue;
			updateText();
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// With no digit set, OK is consumed and focus stays here.
			if (value >= minValue) {
				next();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	void next() {
		if (nextPicker != null) {
			nextPicker.requestFocus();
		} else {
			// Only the last picker has no next one. It has the dialog read every digit and check
			// the PIN.
			dialog.verifyPin(dialog.readPin());
		}
	}
}
