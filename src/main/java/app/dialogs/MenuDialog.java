/*
 * Shows a list menu whose entries depend on a mode, and reports the picked entry to a
 * MenuActionListener as an action code. showForMode stores the mode and shows the dialog. onShow
 * then rebuilds items for that mode and focuses the list. A click dismisses the dialog and maps
 * the clicked position to a code, and Back also dismisses and reports -1.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.MainActivity;
import com.valvibex.vodauth.widget.MyListView;

import app.media.MenuAdapter;
import model.MenuItem2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MenuDialog extends Dialog {
    MyListView menuList;
    ArrayAdapter<MenuItem2> adapter;
    public ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
    private WeakReference<MainActivity> activityRef;
    /**
     * Read in onShow and in the click handler; a plain show() keeps whatever mode the previous
     * showForMode set.
     */
    int mode=0;
    private MenuActionListener listener;
    public interface MenuActionListener {
        public void onAction(int action);
    }

    public MenuDialog(MainActivity activity, MenuActionListener listener) {
        super(activity, R.style.MyDialog);
        activityRef = new WeakReference<MainActivity>(activity);
        this.listener = listener;
    }

    /**
     * Sets the mode before showing, so onShow builds the matching entries.
     */
    public void showForMode(int mode) {
        this.mode = mode;
        super.show();
    }

    @Override
    public void onBackPressed() {
        dismiss();
        // -1 is also what a click yields in any mode other than 0 or 1, so Back and an unmapped
        // click reach the listener the same way.
        listener.onAction(-1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_menufunction);

        menuList = (MyListView)findViewById(R.id.menu);
        adapter = new MenuAdapter(activityRef.get(), items);
        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // The dialog is already dismissed by the time the listener runs.
                dismiss();
                int action = -1;
                // The codes follow the entry text rather than the position: favorites 0, search 1,
                // settings 2, remove 4, remove all 5. In mode 1, position 3 is search, so it gives
                // 1, the same code as position 1 in mode 0.
                if (mode==0) {
                    switch (position) {
                        case 0: action=0;break;
                        case 1: action=1;break;
                        case 2: action=2;break;
                    }
                }
                else if (mode==1) {
                    switch (position) {
                        case 0: action=0;break;
                        case 1: action=4;break;
                        case 2: action=5;break;
                        case 3: action=1;break;
                        case 4: action=2;break;
                    }
                }
                listener.onAction(action);
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                items.clear();
                // Mode 0 lists three entries and mode 1 lists five; any other mode leaves the list
                // empty. The order here must match the position switches in the click handler.
                if (mode==0) {
                    items.add(new MenuItem2(R.drawable.icon_vod_fav_n, activityRef.get().getString(R.string.favorites)));
                    items.add(new MenuItem2(R.drawable.icon_search_n, activityRef.get().getString(R.string.search)));
                    items.add(new MenuItem2(R.drawable.icon_vod_setting_n, activityRef.get().getString(R.string.setting)));
                    menuList.setSelectedPos(0);
                }
                else if (mode==1) {
                    items.add(new MenuItem2(R.drawable.icon_vod_fav_n, activityRef.get().getString(R.string.favorites)));
                    items.add(new MenuItem2(R.drawable.icon_vod_remove, activityRef.get().getString(R.string.remove)));
                    items.add(new MenuItem2(R.drawable.icon_vod_remove, activityRef.get().getString(R.string.remove_all)));
                    items.add(new MenuItem2(R.drawable.icon_search_n, activityRef.get().getString(R.string.search)));
                    items.add(new MenuItem2(R.drawable.icon_vod_setting_n, activityRef.get().getString(R.string.setting)));
                    menuList.setSelectedPos(0);
                }


                adapter.notifyDataSetChanged();

                // Focus goes to the list, so key navigation starts on the first row selected
                // above.
                menuList.requestFocus();
            }
        });

        setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


}
