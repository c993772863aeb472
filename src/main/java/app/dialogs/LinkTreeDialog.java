/*
 * Shows the rows of the linktree database table as a list inside a dialog. Showing the dialog
 * posts loadTask on a Handler bound to the thread that built the dialog. That task queries the
 * table through the activity's dbHelper, copies the rows into items, refreshes the adapter and
 * selects the first row. Dismissing cancels any pending load and empties the list, so each show
 * starts from an empty list and reloads.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.MainActivity;
import com.valvibex.vodauth.widget.MyListView;

import app.media.LinkTreeAdapter;
import model.LinkItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LinkTreeDialog extends Dialog {
    /**
     * Weak reference, so the dialog does not keep the activity reachable; get() is read on create
     * and on each load.
     */
    private WeakReference<MainActivity> activityRef;
    Handler handler = new Handler();
    public interface Listener {}
    MyListView listView;
    ArrayList<LinkItem> items;
    LinkTreeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_linktree);

        listView = (MyListView)findViewById(R.id.listView);

        items = new ArrayList<LinkItem>();
        adapter = new LinkTreeAdapter(activityRef.get(),items);
        listView.setAdapter(adapter);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Removing before posting keeps at most one pending load if onShow fires again
                // before the first load has run.
                handler.removeCallbacks(loadTask);
                handler.post(loadTask);
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(loadTask);
                items.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }

    public LinkTreeDialog(MainActivity activity, Listener listener) {
        super(activity, R.style.MyDialog);
        activityRef = new WeakReference<MainActivity>(activity);
    }

    Runnable loadTask = new Runnable() {
        // Scratch list that is filled during a run and cleared at its start and end; items changes
        // only in the finally block, in a single clear-and-copy.
        ArrayList<LinkItem> links = new ArrayList<LinkItem>();

        @Override
        public void run() {
            findViewById(R.id.loading).setVisibility(View.GONE);
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            Cursor cursor = null;
            try {
                links.clear();
                cursor = activityRef.get().dbHelper.db.rawQuery("select * from linktree",null);
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and the list stays empty with no selection.
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String thumb = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    links.add(new LinkItem(title,thumb,url));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                // show whatever was read before the failure
            } finally {
                if (cursor!=null) cursor.close();
                // Runs on success and failure alike, so the cursor is closed and the list shows
                // the rows read so far, for example two rows if reading the third throws.
                items.clear();
                items.addAll(links);
                adapter.notifyDataSetChanged();
                if (items.size()>0) {
                    listView.setSelectedPos(0);
                    listView.setSelection(0);
                }
            }
            links.clear();
        }
    };

}
