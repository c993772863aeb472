/*
 * Asks the user to confirm a reservation identified by requestId, showing a title and a countdown,
 * and reports the answer to a listener. The onShow listener resets the countdown and starts a
 * one-second tick on the handler. Each tick reschedules itself until the count reaches zero, at
 * which point the dialog dismisses itself and answers yes. Either button dismisses and answers
 * directly, and the dismiss listener removes any pending tick so the timer gives no later answer.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvibex.iptvauth.PlayActivity;
import com.valvibex.iptvauth.R;


public class ReservationAskDialog extends Dialog {
    String title;
    /**
     * Overwritten with 15 each time the dialog is shown, so the countdown does not start from 10.
     */
    int  secondsLeft = 10;
    Handler handler = new Handler();
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            // Starting from 15, the fourteenth tick shows 1 and the fifteenth reaches 0,
            // dismissing and answering true about 15 seconds after showing. The isShowing check
            // stops a tick on a dialog that is no longer showing from answering.
            if (secondsLeft <= 0) {
                if (isShowing()) {
                    dismiss();
                    listener.onAnswer(true, requestId);
                }
            }
            else {
                // The next tick is posted before the text is updated, and the chain ends only when
                // the count reaches zero or the dismiss listener removes it.
                handler.postDelayed(tickTask, 1000L);
                countdownText.setText("" + secondsLeft);
            }
        }
    };

    TextView titleText;
    TextView countdownText;
    Button noButton;
    Button yesButton;
    int requestId;
    public ReservationAskDialog(PlayActivity activity, int requestId, String title, ReservationListener listener) {
        super(activity, R.style.MyDialog);
        this.listener = listener;
        this.requestId = requestId;
        this.title = title;
    }
    public interface ReservationListener {
        void onAnswer(boolean answer, int requestid);
    }
    private ReservationListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reservationask);

        titleText = (TextView)findViewById(R.id.tvTitle);
        countdownText = (TextView)findViewById(R.id.tvAskTimeout);

        noButton = (Button)findViewById(R.id.no);
        yesButton = (Button)findViewById(R.id.yes);

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onAnswer(false, requestId);
            }
        });
        noButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.rectangle_selector);
                }
                else {
                    view.setBackgroundResource(R.color.transparent);
                }
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onAnswer(true, requestId);
            }
        });
        yesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.rectangle_selector);
                }
                else {
                    view.setBackgroundResource(R.color.transparent);
                }
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                secondsLeft = 15;
                countdownText.setText("" + secondsLeft);
                titleText.setText(title);

                // The first tick runs one second after showing, and yes gets focus, so confirming
                // without navigating accepts.
                handler.postDelayed(tickTask, 1000L);
                yesButton.requestFocus();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing the pending tick on every dismissal stops the countdown after either
                // button or any other close, so the timer cannot call onAnswer afterwards.
                handler.removeCallbacks(tickTask);
            }
        });
    }
}
