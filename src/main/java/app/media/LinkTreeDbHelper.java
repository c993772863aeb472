/*
 * Opens the encrypted link database at schema version 1 in WAL journal mode, using 32000
 * key-derivation iterations as the other helpers here do. It holds one table of title, thumbnail
 * and url rows.
 */
package app.media;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class LinkTreeDbHelper extends SQLiteOpenHelper {

    public LinkTreeDbHelper(Context context){
        // At version 1 no file is older than the schema, so the empty onUpgrade never has a
        // migration to run.
        super(context, "linktree_v2.db", null, 1, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database){
                database.execSQL("PRAGMA cipher_default_kdf_iter = 32000");
            }

            @Override
            public void postKey(SQLiteDatabase database){
                database.execSQL("PRAGMA kdf_iter = 32000");
            }
        });
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // WAL lets readers proceed while a write is in progress on another connection.
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    /**
     * The table has no key column and no unique index, so identical rows are all kept.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // linktree table
        db.execSQL("create table linktree(title text, thumbnail text, url text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
