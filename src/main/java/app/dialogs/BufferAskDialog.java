/*
 * Shows a yes/no question over a PlayActivity and reports the choice through BufferAskListener.
 * Both buttons follow the same path. If the checkbox is ticked, they store 3 under buffer_size_ask
 * through AuthManager's preferences editor, dismiss the dialog, then call onAnswer with false for
 * No or true for Yes. Focus changes restyle whichever button gains or loses focus, and No receives
 * focus each time the dialog is shown.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.AuthManager;
import com.valvibex.vodauth.PlayActivity;

import java.lang.ref.WeakReference;

public class BufferAskDialog extends Dialog {
    Button noButton;
    Button yesButton;
    /**
     * Called once per button click, after dismiss. It is not null-checked, so the constructor
     * needs a non-null listener.
     */
    private BufferAskListener listener;
    /**
     * Held weakly and read only to resolve colors while restyling focused buttons.
     */
    private WeakReference<PlayActivity> activityRef;

    public interface BufferAskListener {
        void onAnswer(boolean accepted);
    }

    public BufferAskDialog(PlayActivity activity, BufferAskListener listener) {
        super(activity, R.style.SettingDialog);
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_bufferask);
        this.noButton = (Button) findViewById(R.id.no);
        this.yesButton = (Button) findViewById(R.id.yes);
        this.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is looked up on every click. Its state only decides whether the
                // preference is written, never which answer is reported.
                if (((CheckBox) BufferAskDialog.this.findViewById(R.id.checkbox)).isChecked()) {
                    AuthManager.prefsEditor.putInt("buffer_size_ask", 3);
                    // commit writes synchronously, so the stored value is in place before the
                    // listener runs.
                    AuthManager.prefsEditor.commit();
                }
                // Dismissing first means the listener runs with this dialog already closed.
                BufferAskDialog.this.dismiss();
                BufferAskDialog.this.listener.onAnswer(false);
            }
        });
        this.noButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // A focused button gets the white selector and the focus text color. Losing
                    // focus below restores the border and white text.
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                    ((Button) v).setTextColor(ContextCompat.getColor(BufferAskDialog.this.activityRef.get(), R.color.textcolor_focus));
                    return;
                }
                v.setBackgroundResource(R.drawable.button_border);
                ((Button) v).setTextColor(ContextCompat.getColor(BufferAskDialog.this.activityRef.get(), R.color.white));
            }
        });
        this.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) BufferAskDialog.this.findViewById(R.id.checkbox)).isChecked()) {
                    AuthManager.prefsEditor.putInt("buffer_size_ask", 3);
                    AuthManager.prefsEditor.commit();
                }
                BufferAskDialog.this.dismiss();
                BufferAskDialog.this.listener.onAnswer(true);
            }
        });
        this.yesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                    ((Button) v).setTextColor(ContextCompat.getColor(BufferAskDialog.this.activityRef.get(), R.color.textcolor_focus));
                    return;
                }
                v.setBackgroundResource(R.drawable.button_border);
                ((Button) v).setTextColor(ContextCompat.getColor(BufferAskDialog.this.activityRef.get(), R.color.white));
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // No is focused by default, so a confirm press right after showing gives the
                // non-accepting answer.
                BufferAskDialog.this.noButton.requestFocus();
            }
        });
    }
}
