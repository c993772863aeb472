/*
 * Shows one of three fixed option menus over the playback activity and reports the choice to a
 * listener as an integer code. showMenu records the menu type before showing, the onShow listener
 * rebuilds the items for that type, and an item click or a back press dismisses the dialog and
 * then calls the listener. Row positions are translated into codes that mean the same entry in
 * every menu type, and -1 means nothing was chosen.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.channels.MenuAdapter;
import model.MenuItem2;

import com.valvibex.iptvauth.PlayActivity;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.widget.MyListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MenuDialog extends Dialog {
    /**
     * Held weakly so the dialog does not keep the activity alive; each use reads it through get().
     */
    private WeakReference<PlayActivity> activityRef;
    MyListView listView;
    ArrayAdapter<MenuItem2> adapter;

    public ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();

    private OptionListener listener;
    int menuType = 0;       // selects which set of menu entries is shown
    public interface OptionListener {
        void onSelected(int index);
    }

    public MenuDialog(PlayActivity activity, OptionListener listener) {
        super(activity, R.style.MyDialog);
        activityRef = new WeakReference<PlayActivity>(activity);
        this.listener = listener;
    }

    /**
     * menuType must be set before super.show(), because onShow reads it to build the items and the
     * click handler reads it to map positions.
     */
    public void showMenu(int type) {
        menuType = type;
        super.show();
    }

    @Override
    public void onBackPressed() {
        dismiss();
        // The listener receives -1 after dismissal, the same code an unmapped row produces.
        listener.onSelected(-1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_menufunction);

        listView = (MyListView)findViewById(R.id.menu);
        adapter = new MenuAdapter(activityRef.get(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();

                // Codes follow the entry, not the row: favorite 0, sort 1, setting 2, reservation
                // 3. For example, type 1 row 3 (setting) gives 2, as do type 0 row 2 and type 2
                // row 0; any position without a case stays -1.
                int r = -1;
                switch(menuType) {
                    case 0:
                        if (position == 0) {
                            r = 0;
                        }
                        else if (position == 1) {
                            r = 1;
                        }
                        else if (position == 2) {
                            r = 2;
                        }
                        break;
                    case 1:
                        if (position == 0) {
                            r = 0;
                        }
                        else if (position == 1) {
                            r = 1;
                        }
                        else if (position == 2) {
                            r = 3;
                        }
                        else if (position == 3) {
                            r = 2;
                        }
                        break;
                    case 2:
                        if (position == 0) {
                            r = 2;
                        }
                        break;
                }
                listener.onSelected(r);
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The list is rebuilt on every showing, so the rows match the current menuType; a
                // type other than 0, 1 or 2 leaves the list empty.
                items.clear();
                if (menuType == 0){
                    items.add(new MenuItem2(R.drawable.icon_fav_n, activityRef.get().getString(R.string.favorite)));
                    items.add(new MenuItem2(R.drawable.icon_az_white, activityRef.get().getString(R.string.sort)));
                    items.add(new MenuItem2(R.drawable.icon_setting, activityRef.get().getString(R.string.setting)));
                    listView.setSelectedPos(0);
                }
                else if (menuType == 1) {
                    items.add(new MenuItem2(R.drawable.icon_fav_n, activityRef.get().getString(R.string.favorite)));
                    items.add(new MenuItem2(R.drawable.icon_az_white, activityRef.get().getString(R.string.sort)));
                    items.add(new MenuItem2(R.drawable.icon_play_white, activityRef.get().getString(R.string.reservation)));
                    items.add(new MenuItem2(R.drawable.icon_setting,  activityRef.get().getString(R.string.setting)));
                    listView.setSelectedPos(0);
                }
                else if (menuType == 2) {
                    items.add(new MenuItem2(R.drawable.icon_setting, activityRef.get().getString(R.string.setting)));
                    listView.setSelectedPos(0);
                }

                // The adapter wraps items, so it is notified after the rebuild and before the list
                // takes focus.
                adapter.notifyDataSetChanged();
                listView.requestFocus();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
