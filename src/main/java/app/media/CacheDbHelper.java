/*
 * Opens the SQLCipher-encrypted cache database in WAL journal mode, with one row per URL holding
 * its data and two timestamps. The hook sets key derivation to 32000 iterations, as the default
 * before keying and for this connection after keying.
 */
package app.media;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CacheDbHelper extends SQLiteOpenHelper {

    public CacheDbHelper(Context context){
        // Schema version 2: an existing version-1 file is passed through onUpgrade when it is
        // opened.
        super(context, "cache_v2.db", null, 2, new SQLiteDatabaseHook() {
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
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table cache (_id integer primary key autoincrement, url text, lastmod integer, lastchk integer, data text);");
        // The unique index rejects a second row with the same url, so each URL has at most one
        // cache entry.
        db.execSQL("create unique index urlunique on cache(url);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 2){
            db.execSQL("alter table cache add column lastchk integer;");
            // Existing rows get lastchk equal to lastmod, so no upgraded row is left with a null
            // check time.
            db.execSQL("update cache set lastchk=lastmod;");
        }
    }
}
