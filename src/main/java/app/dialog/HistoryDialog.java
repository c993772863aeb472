/*
 * Shows the recently played channels as a list over the playback activity and lets the user replay
 * or remove them. show() rebuilds the shared items list from the activity's history, looking up
 * each entry's channel row in the local database, before the dialog becomes visible. The adapter
 * created in onCreate reads that same list, so onShow only has to notify it. Clicking a row
 * dismisses the dialog if that channel is already playing, asks for a PIN if it is locked, or else
 * switches playback directly; a long press offers to remove the entry from both the history and
 * the list.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.channels.HistoryChannelAdapter;
import model.ChannelItem;

import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.PlayActivity;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.PinDialog;
import com.valvibex.vodauth.widget.MyListView;

import java.util.ArrayList;

public class HistoryDialog extends Dialog {
    Context context;
    PlayActivity activity;

    MyListView listView;
    /**
     * Shared with the adapter built in onCreate. show() clears and refills it and the long-press
     * handler removes from it, so changes reach the screen only after notifyDataSetChanged.
     */
    public ArrayList<ChannelItem> items = new ArrayList<ChannelItem>();
    HistoryChannelAdapter adapter;

    public HistoryDialog(Context ctx) {
        super(ctx, R.style.MyDialog);
        context = ctx;
        // The cast means the dialog must be created with a PlayActivity as its context; any other
        // Context fails here with a ClassCastException.
        activity = (PlayActivity)ctx;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_history);

        // background color with the configured list transparency
        int dlgTransparency = (AuthManager.prefs.getInt("chlist_trans", 60) * 255 /100) << 24;
        // The preference is a percentage turned into the alpha byte: the default 60 gives
        // 60*255/100 = 153 (0x99), shifted to 0x99000000, and 0 to 100 map to alpha 0 to 255.
        int dlgBgColor;
        // Only the RGB bits of the resource color are kept, so the configured alpha replaces the
        // resource's own alpha; when isSupported() is false the base color is white.
        if (AuthManager.isSupported()) {
            dlgBgColor = dlgTransparency | (ContextCompat.getColor(activity, R.color.dialog_background) & 0xffffff);
        }
        else {
            dlgBgColor = dlgTransparency | 0xffffff;
        }
        findViewById(R.id.layoutHistory).setBackgroundColor(dlgBgColor);


        listView = (MyListView)findViewById(R.id.historyList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter through getItemAtPosition, and setSelectedPos
                // marks the row before any branch runs.
                ChannelItem citem = (ChannelItem)listView.getItemAtPosition(position);
                listView.setSelectedPos(position);

                // currentChannelId holds the id as a string, so the int id is turned into a string
                // for the comparison.
                if (activity.currentChannelId.equals("" + citem.getId())) {        // if the channel is already on play
                    dismiss();
                }
                else if (citem.isLocked()) {
                    // PinDialog is used on Lollipop and later, CheckPinDialog on older systems.
                    // Both branches run the same playback steps once the PIN is accepted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Playback changes only in onSuccess; onFailed is empty, so a wrong PIN
                        // leaves the current channel and currentChannelId untouched.
                        PinDialog.PinResultListener listener = new PinDialog.PinResultListener() {
                            @Override
                            public void onSuccess() {
                                activity.authManager.setCategory(citem.getCategory());
                                activity.stopPlayback();
                                activity.playChannel(citem.getUrl(), citem.getMid(), citem.getNum());
                                activity.currentChannelId = "" + citem.getId();
                            }

                            @Override
                            public void onFailed(int keyCode) {

                            }
                        };
                        new PinDialog(activity).setResultListener(listener).show();
                    }
                    else {
                        // onRejected ignores the count, so a rejected PIN likewise leaves playback
                        // as it is.
                        CheckPinDialog.PinListener legacyListener = new CheckPinDialog.PinListener() {
                            @Override
                            public void onAccepted() {
                                activity.authManager.setCategory(citem.getCategory());
                                activity.stopPlayback();
                                activity.playChannel(citem.getUrl(), citem.getMid(), citem.getNum());
                                activity.currentChannelId = "" + citem.getId();
                            }

                            @Override
                            public void onRejected(int count) {

                            }
                        };
                        new CheckPinDialog(activity).setListener(legacyListener).show();
                    }
                }
                else {
                    // The category is set on the auth manager before the old stream is stopped and
                    // the new one started. currentChannelId is updated last, so a later click on
                    // this row takes the dismiss branch. The dialog stays open after switching.
                    activity.authManager.setCategory(citem.getCategory());
                    activity.stopPlayback();
                    activity.playChannel(citem.getUrl(), citem.getMid(), citem.getNum());
                    activity.currentChannelId = "" + citem.getId();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                final int index = position;

                // A position at or beyond items.size() opens no prompt, but the press is still
                // consumed by the return true below.
                if (index < items.size()) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                    dlg.setMessage(activity.getString(R.string.remove_from_list))
                            .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entry is removed from the activity's history by its mid,
                                    // then from the shared list at the captured index, and the
                                    // adapter is notified so the row disappears.
                                    activity.history.remove(items.get(index).getMid());
                                    items.remove(index);
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            });

                    // The message view and buttons are looked up and restyled only after show(),
                    // once the alert's views exist.
                    AlertDialog alert = dlg.create();
                    alert.show();
                    alert.getWindow().setDimAmount(0.0f);
                    alert.getWindow().setBackgroundDrawableResource(R.color.dialog_background);


                    TextView tv = (TextView)alert.findViewById(android.R.id.message);
                    tv.setTextColor(ContextCompat.getColor(activity, R.color.default_text_dark));
                    Button btnOK = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnOK.setTextColor(ContextCompat.getColor(activity, R.color.default_text_dark));
                    Button btnCancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnCancel.setTextColor(ContextCompat.getColor(activity, R.color.default_text_dark));

                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);

                    // Both buttons swap text color and background on focus, so the focused choice
                    // stands out.
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                ((Button)v).setTextColor(ContextCompat.getColor(activity, R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            }
                            else {
                                ((Button) v).setTextColor(ContextCompat.getColor(activity, R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        }
                    });
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                ((Button)v).setTextColor(ContextCompat.getColor(activity, R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            }
                            else {
                                ((Button) v).setTextColor(ContextCompat.getColor(activity, R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        }
                    });

                    // Focus starts on the negative button, so confirming without moving focus
                    // keeps the entry.
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        adapter = new HistoryChannelAdapter(context, items);
        listView.setAdapter(adapter);


        setOnShowListener(new OnShowListener() {
            // Repeats the onCreate background calculation on every showing, so a transparency
            // preference changed since creation is applied.
            private void refreshBackground() {
                // background color with the configured list transparency
                int dlgTransparency = (AuthManager.prefs.getInt("chlist_trans", 60) * 255 /100) << 24;
                int dlgBgColor;
                if (AuthManager.isSupported()) {
                    dlgBgColor = dlgTransparency | (ContextCompat.getColor(activity, R.color.dialog_background) & 0xffffff);
                }
                else {
                    dlgBgColor = dlgTransparency | 0xffffff;
                }
                findViewById(R.id.layoutHistory).setBackgroundColor(dlgBgColor);
            }
            @Override
            public void onShow(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
                // The background refresh is posted to the list view's queue, so it runs after this
                // onShow call returns.
                listView.post(() -> refreshBackground());
                listView.requestFocus();
                listView.requestFocusFromTouch();
                // Selection is set only when the list has rows; with an empty history nothing is
                // selected.
                if (items.size() > 0) {
                    listView.setSelection(0);
                    listView.setSelectedPos(0);
                }
            }
        });
    }

    /**
     * Fills items before the dialog becomes visible. On the first call super.show() also runs
     * onCreate, so the adapter is built over an already filled list.
     */
    @Override
    public void show() {
        // The language preference also serves as the category filter in the lookup below, so only
        // history channels found under the current language are listed.
        String lang = AuthManager.prefs.getString("lang", "brazil");

        items.clear();
        int cnt = activity.history.getCount();
        for (int i=0; i<cnt; i++) {
            String mid = activity.history.getMid(i);
            String cate = activity.history.getCategory(i);
            String name = activity.history.getName(i);


            Cursor cur = null;
            try {
                // Both values are quoted with sqlEscapeString before being concatenated into the
                // SQL text.
                cur = AuthManager.prefDatabase.rawQuery("select _id,genre,pglock,sc,url,num from iptvlist where mid=" + DatabaseUtils.sqlEscapeString(mid)
                        + " and category=" + DatabaseUtils.sqlEscapeString(lang), null);

                // A history entry with no matching row is skipped; when several rows match, only
                // the first is used.
                if (cur.getCount()>0) {
                    cur.moveToFirst();

                    int id = cur.getInt(0);
                    int pglock = cur.getInt(2);
                    String sc = cur.getString(3);
                    String url = cur.getString(4);
                    int num = cur.getInt(5);

                    // Name and category come from the history entry, while id, lock state, sc, url
                    // and number come from the database row; any nonzero pglock counts as locked.
                    items.add(new ChannelItem(mid, name, cate, pglock != 0, url, 0, id, 0, "", false, sc, num));
                }
            }  catch(Exception e){
            } finally {
                // The empty catch drops the entry on any exception, and the cursor is closed here
                // whether or not the lookup succeeded.
                if (cur != null) {
                    cur.close();
                }
            }
        }

        super.show();
    }
}
