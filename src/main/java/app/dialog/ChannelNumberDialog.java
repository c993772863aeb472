/*
 * Collects a channel number typed on the remote, showing it zero-padded to three digits with the
 * matching title from the iptvlist table. It starts from the number passed in and accepts up to
 * two more digits, each one shifting the number left by one decimal place. The listener gets the
 * entered number on DPAD_CENTER or when the countdown runs out, and 0 on back, on a third extra
 * digit or on any other key. A Handler runnable started when the dialog shows ticks every second,
 * and each digit resets its count.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valvibex.iptvauth.PlayActivity;
import com.valvibex.iptvauth.R;

import java.lang.ref.WeakReference;

public class ChannelNumberDialog extends Dialog {
    private WeakReference<PlayActivity> activityRef;
	/**
	 * Grows as digits arrive and is shown with %03d, so 7 appears as 007.
	 */
	int channelNumber;
	/**
	 * Counts the digits typed in this dialog, not the digits of channelNumber.
	 */
	int digitCount;
	private ChannelSelectListener listener;

	public ChannelNumberDialog(PlayActivity activity, int channelNumber, ChannelSelectListener listener){
		super(activity, R.style.MyDialog);

        activityRef = new WeakReference<>(activity);
		this.listener = listener;
		digitCount=0;
	    secondsLeft = 3;
        this.channelNumber = channelNumber;
	}

	@Override public void onBackPressed() {
		dismiss();
		listener.onNumberSelected(0);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_chnum);

		setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((TextView) findViewById(R.id.chNum)).setText(String.format("%03d",channelNumber));
                Cursor c = null;
                try {
                    // Looks up the title for the current number. A missing row blanks the name,
                    // and any exception is swallowed so the number still shows.
                    c = activityRef.get().authManager.prefDatabase.rawQuery("select _id,title from iptvlist where num="+channelNumber, null);
                    c.moveToFirst();
                    if (c.getCount() > 0) {
                        ((TextView) findViewById(R.id.chName)).setText(c.getString(1));
                    } else {
                        ((TextView) findViewById(R.id.chName)).setText("");
                    }
                } catch (Exception e) {
                } finally {
                    if (c != null) c.close();
                }
                // Starts the one-second countdown chain, which the dismiss listener cancels.
                timerHandler.postDelayed(countdownTask, 1000);
            }
        });
        setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
                timerHandler.removeCallbacks(countdownTask);
				timerHandler = null;
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			dismiss();
			listener.onNumberSelected(channelNumber);
			result=true;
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
			// Starting from 5, pressing 2 and then 7 gives 52 and then 527; a third press
			// dismisses the dialog and reports 0.
			if (digitCount<2) {
				digitCount++;
				// KEYCODE_0 through KEYCODE_9 are consecutive codes, so subtracting KEYCODE_0
				// gives the digit.
				int newDigit = keyCode - KeyEvent.KEYCODE_0;
				channelNumber = 10*channelNumber+newDigit;
				((TextView) findViewById(R.id.chNum)).setText(String.format("%03d",channelNumber));
                // Resetting to 3 gives the user three more ticks after each digit before the
                // number is taken.
                secondsLeft = 3;
				Cursor c = null;
				try {
					c = activityRef.get().authManager.prefDatabase.rawQuery("select _id,title from iptvlist where num="+channelNumber, null);
					c.moveToFirst();
					if (c.getCount() > 0) {
						((TextView) findViewById(R.id.chName)).setText(c.getString(1));
					} else {
						((TextView) findViewById(R.id.chName)).setText("");
					}
				} catch (Exception e) {
				} finally {
					if (c != null) c.close();
				}
			} else {
				dismiss();
				listener.onNumberSelected(0);
			}
			result=true;
			break;
		default:
			dismiss();
			listener.onNumberSelected(0);
			// The key is still passed to the default dialog handling after 0 is reported.
			result=super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
    int secondsLeft = 3;

    Handler timerHandler = new Handler();
    // Counts down once per second and selects the entered number when it reaches zero
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Because of the predecrement, the third tick after the last reset reaches zero. The
            // isShowing check means a dialog already closed by a key reports nothing here.
            if (--secondsLeft <= 0) {
                if (isShowing()) {
                    dismiss();
                    listener.onNumberSelected(channelNumber);
                }
            } else {
                timerHandler.postDelayed(countdownTask, 1000);
            }
        }
    };

	public interface ChannelSelectListener {
		void onNumberSelected(int number);
	}
}
