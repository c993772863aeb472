/*
 * Asks whether to leave the player: yes finishes the hosting PlayActivity and no just dismisses
 * the dialog. The dark layout is used when AuthManager.isSupported() returns true. Both buttons
 * show rectangle_selector while focused and a transparent background otherwise.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.PlayActivity;
import com.valvibex.iptvauth.R;

public class ExitConfirmDialog extends Dialog {

	Context context;
	PlayActivity activity;

	public ExitConfirmDialog(Context context){
		super(context, R.style.MyDialog);
		this.context = context;
		// Because of this cast, only a PlayActivity works as the context at runtime; any other
		// Context throws ClassCastException here.
		this.activity = (PlayActivity)context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView((AuthManager.isSupported()) ? R.layout.dialog_confirm_dark : R.layout.dialog_confirm);

		findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing the activity is how the exit happens; the dialog is not dismissed
				// first.
				activity.finish();
			}
		});
		findViewById(R.id.yes).setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					v.setBackgroundResource(R.drawable.rectangle_selector);
				else v.setBackgroundResource(R.color.transparent);
			}
		});
		findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				dismiss();
    			}
    	});
    	findViewById(R.id.no).setOnFocusChangeListener(new View.OnFocusChangeListener() {

    			@Override
    			public void onFocusChange(View v, boolean hasFocus) {
    				if(hasFocus)
    					v.setBackgroundResource(R.drawable.rectangle_selector);
    				else v.setBackgroundResource(R.color.transparent);
    			}
    	});

	}
}
