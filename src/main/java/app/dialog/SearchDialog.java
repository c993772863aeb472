/*
 * Collects a search keyword and passes it on through shared preferences rather than a callback.
 * Each time the dialog is shown, the newSearch flag is set to false. A keyword of at least two
 * characters, submitted by the button or by the keyboard's search, done or go action or the Enter
 * key, is stored under a key built from the current language, and the flag is set true before the
 * dialog dismisses. Shorter input shows a centered hint and hides the soft keyboard, leaving the
 * dialog open.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.PropertyStore;
import com.valvibex.iptvauth.R;

public class SearchDialog extends Dialog {
    Context context;
    EditText keywordInput;
    Button searchButton;
    AuthManager app;
    public SearchDialog(Context ctx) {
        super(ctx, R.style.PauseDialog);
        context = ctx;
        // app supplies both the preferences and their editor; every write below goes through
        // prefsEditor and is committed right away.
        app = MyApplicationMain.getIptvAuth();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AuthManager.isSupported() ? R.layout.dialog_search_dark : R.layout.dialog_search);

        keywordInput = (EditText)findViewById(R.id.searchKeyword);
        searchButton = (Button)findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Length is counted on the raw text without trimming, so two spaces pass the
                // check.
                if (keywordInput.getText().toString().length() < 2) {
                    Toast toast = Toast.makeText(context, context.getString(R.string.search_hint), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,0);
                    toast.show();
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
                }
                else {
                    Log.i("SearchDialog", "@@@@ set property");
                    // The key appends the language preference, so with lang set to english the
                    // keyword is stored under lastSearch.english, and each language keeps its own
                    // last keyword.
                    app.prefsEditor.putString("lastSearch." + app.prefs.getString("lang", "brazil"), keywordInput.getText().toString());
                    // newSearch is set true together with the keyword and committed before
                    // dismiss, so a reader after dismissal sees both.
                    app.prefsEditor.putBoolean("newSearch", true);
                    app.prefsEditor.commit();
                    dismiss();
                }
            }
        });

        searchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.white_rectangle_selector);
                }
                else {
                    view.setBackgroundResource(R.drawable.button_border);
                }
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                PropertyStore.setProperty("persist.sys.mouse", "true");

                // Clearing the flag on every showing means it is true after dismissal only if a
                // keyword was saved during this showing.
                app.prefsEditor.putBoolean("newSearch", false);
                app.prefsEditor.commit();
            }
        });

        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.i("SearchDialog", "KeyWord Editor => actionId:" + actionId + ", event:" + keyEvent);
                // Accepts the search, done and go IME actions, or a hardware Enter key on its down
                // event only, so the matching up event does not submit a second time.
                if (actionId== EditorInfo.IME_ACTION_SEARCH ||
                        actionId== EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        (keyEvent != null && keyEvent.getAction()== KeyEvent.ACTION_DOWN&& keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER))
                {
                    if (keywordInput.getText().toString().length()<2) {
                        Toast toast = Toast.makeText(context, context.getString(R.string.search_hint), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0,0);
                        toast.show();
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
                    }
                    else {
                        Log.i("SearchDialog", "@@@@ set property");

                        // Same save-and-dismiss steps as the button, so the two paths store
                        // identical keys and flags.
                        app.prefsEditor.putString("lastSearch." + app.prefs.getString("lang", "brazil"), keywordInput.getText().toString());
                        app.prefsEditor.putBoolean("newSearch", true);
                        app.prefsEditor.commit();
                        dismiss();
                    }
                }
                // Returning false even after handling leaves the event unconsumed, so the editor's
                // default handling still runs.
                return false;
            }
        });
    }
}
