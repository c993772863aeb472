/*
 * Offers to resume playback from a saved position, with a countdown that resumes by itself when it
 * expires. The behaviour matches the opaque resume prompt; only the dialog style, layout and focus
 * drawable differ. Showing the dialog resets a 15-second count and starts a one-second tick on the
 * main looper. Button clicks and the timeout both go through dismissOnce before calling the
 * listener, and dismissal removes any pending tick.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.PlayActivity;

import java.lang.ref.WeakReference;

public class TransparentResumeAskDialog extends Dialog {
    Button noButton;
    Button yesButton;
    int position;
    int duration;
    TextView timeoutText;
    TextView positionText;
    private WeakReference<PlayActivity> activityRef;
    private ResumeListener listener;
    /**
     * Seconds remaining; replaced by 15 on every show before any tick reads it.
     */
    int countdown = 10;
    /**
     * Blocks repeat dismiss calls through dismissOnce and is cleared again on each show.
     */
    private boolean dismissed = false;
    /**
     * Uses the main looper so the tick may update the countdown text directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A count of 15 reaches 0 on the fifteenth tick, roughly 15 seconds after the dialog
            // appears.
            countdown--;
            if (countdown <= 0) {
                // Only a dialog still on screen reports the timeout choice.
                if (isShowing()) {
                    dismissOnce();
                    listener.onResumeChoice(true);
                }
            } else {
                // The tick reposts itself, so one callback is queued at a time.
                handler.postDelayed(this, 1000);
                timeoutText.setText(countdown + "");
            }
        }
    };
    public interface ResumeListener {
        void onResumeChoice(boolean resume);
    }
    public TransparentResumeAskDialog(PlayActivity activity,int position, int duration, ResumeListener listener) {
        super(activity, R.style.MyDialog);
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.position = position;
        this.duration = duration;
    }
    /**
     * Breaks a second count into zero-padded fields, e.g. 7384 becomes 02:03:04; hours are not
     * limited to 24.
     */
    private String formatTime(int sec) {
        int h = sec / 3600;
        int m = (sec % 3600) / 60;
        int s = sec % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }
    /**
     * Marks the flag first so a repeat call returns early; any exception from dismiss is discarded
     * so the listener is still notified.
     */
    public void dismissOnce(){
        if (dismissed) return;
        dismissed = true;
        try { dismiss(); } catch (Exception ignored) {}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_resumeask);

        timeoutText = findViewById(R.id.tvAskTimeout);
        positionText = findViewById(R.id.tvPosition);
        noButton = findViewById(R.id.no);
        yesButton = findViewById(R.id.yes);

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOnce();
                listener.onResumeChoice(false);
            }
        });

        // Focus toggles the background between the selector drawable and transparent, highlighting
        // the button that has focus.
        noButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus
                        ? R.drawable.rectangle_selector
                        : R.color.transparent);
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOnce();
                listener.onResumeChoice(true);
            }
        });

        yesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus
                        ? R.drawable.rectangle_selector
                        : R.color.transparent);
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Resetting here instead of in onCreate, which runs once, restarts the prompt each
                // time the dialog is shown.
                dismissed = false;
                countdown = 15;
                timeoutText.setText(countdown +"");
                // Both values are whole seconds, joined by the localized "of" string.
                positionText.setText(formatTime(position) + " " + activityRef.get().getString(R.string.of) + " " + formatTime(duration));
                handler.postDelayed(tickRunnable, 1000);
                // Focus starts on yes, so a select press right away resumes.
                yesButton.requestFocus();

            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                // Cancels the queued tick on every dismissal, whether from a button, the timeout
                // or the system.
                handler.removeCallbacks(tickRunnable);
            }
        });

    }
}
