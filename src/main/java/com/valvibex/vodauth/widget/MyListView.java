package com.valvibex.vodauth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that keeps the row the user picked marked (checked, and its view activated) while
 * the D-pad selection moves elsewhere.
 */
public class MyListView extends ListView {
	View selectedView;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Single choice makes checking a row uncheck the one checked before.
		setChoiceMode(CHOICE_MODE_SINGLE);
	}

	/** Marks the row and moves the selection to it (menus reopen on their first row). */
	public void setSelectedPos(int position) {
		setItemChecked(position, true);
		if (getSelectedItemPosition() != position) {
			setSelection(position);
		}
	}

	/** null clears the mark. */
	public void setSelectedView(View view) {
		// At most one row view is activated: the previous one is cleared first.
		if (selectedView != null) {
			selectedView.setActivated(false);
		}
		selectedView = view;
		if (view != null) {
			view.setActivated(true);
		}
	}
}
