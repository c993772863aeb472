/*
 * Keeps a recently watched list in the recentwatch table of AuthManager.prefDatabase, with mid,
 * genre, title and url per row. The index-based getters read back one column at a time, with index
 * 0 being the newest row by rowid. They return "" when the index is past the end or the query
 * throws. insert keeps the table at about ten rows by deleting the oldest, and the constructor
 * only deletes a shared-preferences XML file.
 */
package app.channels;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.MyApplicationMain;

import java.io.File;
import java.lang.ref.WeakReference;

public class RecentWatchStore {

    AuthManager appConfig = MyApplicationMain.getIptvAuth();

    public RecentWatchStore(Context context,String prefFileName) {
        new WeakReference<Context>(context);
        // The file removed is always iptv.recentbrazil.xml, whatever prefFileName is passed in.
        prefFileName = "iptv.recentbrazil.xml";
        String prefPath = "/shared_prefs/"+prefFileName;
        // The parent of getFilesDir() plus /shared_prefs/ is the directory where Android stores
        // SharedPreferences XML files.
        File delfile = new File(context.getFilesDir().getParent() + prefPath);
        if (delfile.exists()) {
            delfile.delete();
        }
    }

    /**
     * Any query error is swallowed and reported as a count of 0.
     */
    public int getCount() {
        int ret = 0;
        try {
            Cursor cur = AuthManager.prefDatabase.rawQuery("select count(*) from recentwatch;", null);
            if (cur.moveToFirst()) {
                ret = cur.getInt(0);
            }
            cur.close();
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Deletes every row whose mid matches the escaped value.
     */
    public void remove(String mid) {
        mid = DatabaseUtils.sqlEscapeString(mid);
        AuthManager.prefDatabase.execSQL("delete from recentwatch where mid=" + mid + ";");
    }

    /**
     * Rows are ordered newest first by rowid, and num skips that many rows. With rowids 1 to 12,
     * num 0 yields rowid 12 and num 2 yields rowid 10. getMid, getName and getUrl use the same
     * scheme.
     */
    public String getCategory(int num) {
        String ret = "";
        try {
            Cursor cur = AuthManager.prefDatabase.rawQuery("select genre from recentwatch order by rowid desc limit 1 offset " + num, null);
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                    ret = cur.getString(0);
            }
            cur.close();
        } catch(Exception e) {

        }
        return ret;
    }

    public String getMid(int num) {
        String ret = "";
        try {
            Cursor cur = AuthManager.prefDatabase.rawQuery("select mid from recentwatch order by rowid desc limit 1 offset "+num, null);
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                    ret =  cur.getString(0);
            }
            cur.close();
        } catch(Exception e) {

        }
        return ret;
    }

    public String getName(int num) {
        String ret = "";
        try {
            Cursor cur = AuthManager.prefDatabase.rawQuery("select title from recentwatch order by rowid desc limit 1 offset "+num, null);
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                    ret =  cur.getString(0);
            }
            cur.close();
        } catch(Exception e) {

        }
        return ret;
    }

    public String getUrl(int num) {
        String ret = "";
        try {
            Cursor cur = AuthManager.prefDatabase.rawQuery("select url from recentwatch order by rowid desc limit 1 offset "+num, null);
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                    ret = cur.getString(0);
            }
            cur.close();
        } catch(Exception e) {

        }
        return ret;
    }



    public void insert(String mid,String genre,String title,String url) {
        mid = DatabaseUtils.sqlEscapeString(mid);
        genre = DatabaseUtils.sqlEscapeString(genre);
        title = DatabaseUtils.sqlEscapeString(title);
        url = DatabaseUtils.sqlEscapeString(url);
        // On a uniqueness conflict, SQLite's insert or replace deletes the conflicting row before
        // inserting. The new row therefore gets a fresh rowid and sorts as the newest.
        AuthManager.prefDatabase.execSQL("insert or replace into recentwatch(mid,title,url,genre) values(" + mid + "," + title + "," + url + "," + genre + ");");
        // keep only the ten most recent entries
        if (getCount() > 10) {
            // Only the single row with the lowest rowid is deleted per insert, so 11 rows after an
            // insert drop back to 10.
            AuthManager.prefDatabase.execSQL("DELETE FROM recentwatch WHERE rowid = (SELECT MIN(rowid) FROM recentwatch);");
        }
    }
}
