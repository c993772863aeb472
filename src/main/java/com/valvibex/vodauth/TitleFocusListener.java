/*
 * Styles a source row's play button by focus. When focused it gets a white selector background and
 * the focus text colour; otherwise it gets the bordered background with white text. The view must
 * be a Button, since the text colour is set through a cast.
 */
package com.valvibex.vodauth;

import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.valvibex.iptvauth.R;

class TitleFocusListener implements View.OnFocusChangeListener
{
    final InfoDialogShowListener showListener;

    TitleFocusListener(InfoDialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onFocusChange(View view, boolean focus)
    {
        if(focus) {
            view.setBackgroundResource(R.drawable.white_rectangle_selector);
            ((Button) view).setTextColor(ContextCompat.getColor(showListener.outer.context, R.color.textcolor_focus));
        } else {
            view.setBackgroundResource(R.drawable.button_border);
            ((Button) view).setTextColor(ContextCompat.getColor(showListener.outer.context, R.color.white));
        }
    }
}
