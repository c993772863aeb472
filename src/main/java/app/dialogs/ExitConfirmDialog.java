/*
 * Asks whether to leave playback, and on Yes closes the PlayActivity the dialog was built with.
 * Yes clears the stored playing-episode state before finishing that activity, while No only
 * dismisses the dialog. Each button shows a selector frame while focused, and No takes focus every
 * time the dialog is shown.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.AuthManager;
import com.valvibex.vodauth.PlayActivity;

public class ExitConfirmDialog extends Dialog {
    Context context;
    /**
     * The same object as context, held as a strong reference so the Yes handler can set the result
     * and finish it.
     */
    PlayActivity activity;

    public ExitConfirmDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        // The context must be a PlayActivity, otherwise this cast throws.
        this.activity = (PlayActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_dark);
        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is RESULT_CANCELED. The playing-episode prefs are reset to -1 and
                // "" and committed before finish, so nothing stays marked as playing.
                ExitConfirmDialog.this.activity.setResult(Activity.RESULT_CANCELED);
                AuthManager.prefsEditor.putInt("playingEpisodeDbId", -1);
                AuthManager.prefsEditor.putString("playingEpisodeMid", "");
                AuthManager.prefsEditor.commit();
                // finish also ends the activity that owns this dialog.
                ExitConfirmDialog.this.activity.finish();
            }
        });
        findViewById(R.id.yes).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the background becomes the transparent color resource, so only the
                // focused button shows a frame.
                v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);
            }
        });
        findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing leaves the activity, its result and the stored preferences untouched.
                ExitConfirmDialog.this.dismiss();
            }
        });
        findViewById(R.id.no).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // No is focused by default, so an accidental confirm press keeps playback running.
                ExitConfirmDialog.this.findViewById(R.id.no).requestFocus();
            }
        });
    }
}
