/*
 * Asks whether playback should resume from a saved position, showing "position of duration" and a
 * countdown that chooses resume when it runs out. Each show resets the countdown to 15 and
 * schedules a one-second tick on a main-thread handler; each tick decrements and reposts itself
 * until zero. Both buttons and the timeout call dismissOnce before reporting to the listener. The
 * dismiss listener cancels any pending tick.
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

public class ResumeAskDialog extends Dialog {
    Button noButton;
    Button yesButton;
    int position;
    int duration;
    TextView timeoutText;
    TextView positionText;
    private WeakReference<PlayActivity> activityRef;
    private ResumeListener listener;
    /**
     * Holds the seconds left; the show listener sets it to 15 before the first tick runs.
     */
    int countdown = 10;
    /**
     * Lets dismissOnce skip repeat calls; the show listener clears it so a reused dialog can be
     * dismissed again.
     */
    private boolean dismissed = false;
    /**
     * Bound to the main looper so ticks run on the UI thread and may update views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 15, the first tick shows 14 and the fifteenth reaches 0 about 15
            // seconds after showing, which picks resume.
            countdown--;
            if (countdown <= 0) {
                // A tick that runs after the dialog has closed reports nothing.
                if (isShowing()) {
                    dismissOnce();
                    listener.onResumeChoice(true);
                }
            } else {
                // Reposting from inside the tick keeps a single tick pending at a time while the
                // countdown runs.
                handler.postDelayed(this, 1000);
                timeoutText.setText(countdown + "");
            }
        }
    };
    public interface ResumeListener {
        void onResumeChoice(boolean resume);
    }
    public ResumeAskDialog(PlayActivity activity,int position, int duration, ResumeListener listener) {
        super(activity, R.style.SettingDialog);
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.position = position;
        this.duration = duration;
    }
    /**
     * Splits seconds into fields, so 3725 becomes 01:02:05; hours roll past 24 without wrapping,
     * as 90000 gives 25:00:00.
     */
    private String formatTime(int sec) {
        int h = sec / 3600;
        int m = (sec % 3600) / 60;
        int s = sec % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }
    /**
     * The flag is set before dismiss so a second call returns at once; an exception from dismiss
     * is dropped so the caller still reaches its listener call.
     */
    public void dismissOnce(){
        if (dismissed) return;
        dismissed = true;
        try { dismiss(); } catch (Exception ignored) {}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_resumeask);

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

        // Swaps the background between a highlight drawable and transparent to mark which button
        // has focus.
        noButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus
                        ? R.drawable.white_rectangle_selector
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
                        ? R.drawable.white_rectangle_selector
                        : R.color.transparent);
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // State is reset here rather than in onCreate, which runs only once, so every show
                // restarts the countdown.
                dismissed = false;
                countdown = 15;
                timeoutText.setText(countdown +"");
                // Position and duration are treated as whole seconds.
                positionText.setText(formatTime(position) + " " + activityRef.get().getString(R.string.of) + " " + formatTime(duration));
                handler.postDelayed(tickRunnable, 1000);
                // Focus starts on yes, so an immediate select resumes playback.
                yesButton.requestFocus();

            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                // Removes the pending tick so no countdown continues after the dialog closes,
                // whichever path dismissed it.
                handler.removeCallbacks(tickRunnable);
            }
        });

    }
}
