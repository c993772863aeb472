/*
 * Builds a dialog-based file browser: loadDirectory fills items from currentDir, createDialog
 * turns items into a dialog, and a click either reloads another directory and opens a new dialog
 * or reports the chosen file to FileSelectListeners. The click handlers and loadDirectory share
 * currentDir and items, so each reload has to finish before the next dialog is built. Entries are
 * filtered by a lower-cased extension suffix, or limited to directories when directoriesOnly is
 * set.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.valvibex.iptvauth.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileChooser {

    private final Activity activity;
    /**
     * Names in the order loadDirectory built them; the click handler reads this field by the
     * clicked position, so it must match the list on screen.
     */
    private String[] items;
    private boolean directoriesOnly;
    private File currentDir;
    /**
     * Lower-cased suffix such as ".txt"; null lets every readable file through.
     */
    private String filter;
    /**
     * Each dispatch iterates over a copy of the list, so a listener may add listeners during a
     * callback.
     */
    private ListenerList<FileSelectListener> fileListeners = new ListenerList<FileSelectListener>();
    private ListenerList<DirectorySelectListener> dirListeners = new ListenerList<DirectorySelectListener>();

    private final String tag = FileChooser.class.getName();

    public interface FileSelectListener {
        void onFileSelected(File file);
    }

    public interface DirectorySelectListener {
        void onDirectorySelected(File directory);
    }

    public FileChooser(Activity activity, File initialDirectory, String filterExtension) {
        this.activity = activity;
        setFilter(filterExtension);

        // A start directory that does not exist falls back to the external storage root.
        if (!initialDirectory.exists()) {
            initialDirectory = Environment.getExternalStorageDirectory();
        }

        loadDirectory(initialDirectory);
    }

    private void setFilter(String filterExtension) {
        // Filenames are lower-cased too before the suffix test, making the match case-insensitive:
        // filter ".mp4" accepts "CLIP.MP4".
        this.filter = filterExtension != null ? filterExtension.toLowerCase() : filterExtension;
    }

    private void loadDirectory(File directory) {
        currentDir = directory;

        List<String> items = new ArrayList<String>();

        if (directory.exists()) {
            // ".." is added only when a parent exists and is not "/": /storage/emulated gets ".."
            // (its parent is /storage), but /storage does not, because its parent is "/".
            if (directory.getParentFile() != null){
                if(!directory.getParent().equals("/")){
                    items.add("..");
                }
            }

            // Unreadable entries are dropped. Directories always pass the extension test, so the
            // user can still descend into them.
            String dirs[] = directory.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    if (!sel.canRead()) {
                        return false;
                    }
                    if (directoriesOnly) {
                        return sel.isDirectory();
                    } else {
                        boolean endsWith = filter != null ? filename.toLowerCase().endsWith(filter) : true;
                        return endsWith || sel.isDirectory();
                    }
                }
            });

            // File.list returns null on an I/O error or for a non-directory; then only ".." (if
            // any) is listed.
            if (dirs != null) {
                for (String dir : dirs) {
                    items.add(dir);
                }
            }
        }

        // The array is replaced rather than edited, so the next dialog built gets the reloaded
        // listing.
        this.items = items.toArray(new String[0]);
    }

    public void addFileSelectListener(FileSelectListener listener) {
        fileListeners.add(listener);
    }

    public Dialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.MyAlertDialogStyleDark);

        // The builder keeps a single list click listener, so the handler given to setItems below
        // is the one that runs.
        ArrayAdapter<String> adapter = new StringArrayAdapter(activity, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        // text title
        TextView textTitle = new TextView(activity);
        // The title shows the full path of the directory being listed.
        textTitle.setText(currentDir.getPath());
        textTitle.setTextSize(20);
        textTitle.setTypeface(textTitle.getTypeface(), Typeface.BOLD);
        textTitle.setTextColor(ContextCompat.getColor(activity,R.color.default_text_dark));
        builder.setCustomTitle(textTitle);

        // The button reports currentDir as it stands when pressed, i.e. the directory this dialog
        // lists.
        if (directoriesOnly) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(tag, currentDir.getPath());
                    notifyDirectorySelected(currentDir);
                }
            });
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // which indexes items as loaded for this dialog; for example, which 0 is ".."
                // whenever a ".." entry was added.
                String fileChosen = items[which];
                File chosenFile = resolveFile(fileChosen);
                // Navigating reloads the listing first and then closes this dialog and opens a new
                // one, so the new dialog lists the new directory.
                if (chosenFile.isDirectory()) {
                    loadDirectory(chosenFile);
                    dialog.cancel();
                    dialog.dismiss();
                    show();
                }
                else {
                    // A file (not a directory) goes to every FileSelectListener, in the order they
                    // were added.
                    notifyFileSelected(chosenFile);
                }
            }
        });

        // The title view gets layout params from its parent only once the dialog is shown, so the
        // margins are applied after show.
        AlertDialog dialog = builder.show();
        //--------================margin start================------------//
        // text title margin
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textTitle.getLayoutParams();
        // setMargins takes raw pixels, not dp.
        params.setMargins(20, 20, 20, 20);
        textTitle.setLayoutParams(params);
        //--------================margin end================------------//
        return dialog;
    }

    private void notifyDirectorySelected(final File directory) {
        dirListeners.dispatch(new ListenerList.Listener<DirectorySelectListener>() {
            public void onEvent(DirectorySelectListener listener) {
                listener.onDirectorySelected(directory);
            }
        });
    }

    private void notifyFileSelected(final File file) {
        fileListeners.dispatch(new ListenerList.Listener<FileSelectListener>() {
            public void onEvent(FileSelectListener listener) {
                listener.onFileSelected(file);
            }
        });
    }

    private File resolveFile(String fileChosen) {
        // Using getParentFile for ".." keeps the path in the next title free of ".." segments.
        if (fileChosen.equals("..")) return currentDir.getParentFile();
        return new File(currentDir, fileChosen);
    }

    /**
     * Entry point; it is also called again after each directory change to show the reloaded
     * listing.
     */
    public void show() {
        createDialog().show();
    }

}
