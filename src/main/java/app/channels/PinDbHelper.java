/*
 * Keeps one SQLCipher-encrypted database file with three tables: pref for key/value settings,
 * recentwatch for recently watched channels, and iptvlist for the channel list. getInstance hands
 * out a single shared helper per application context, and the hooks and configuration apply to
 * every connection it opens.
 */
package app.channels;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Encrypted auth store: the pref key/value table shared through MyContentProvider, the recently
 * watched channels and the channel list.
 */
public class PinDbHelper extends SQLiteOpenHelper {
    private static PinDbHelper instance;
    private static Context instanceContext;

    /** One helper per application. */
    public static synchronized PinDbHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A call with a different application context replaces the cached helper, so callers never
        // get one bound to a context other than their own application.
        if (instance == null || instanceContext != application) {
            instance = new PinDbHelper(application);
            instanceContext = application;
        }
        return instance;
    }

    private PinDbHelper(Context context) {
        // The file is at schema version 2. Both hooks set the key-derivation iteration count to
        // 32000, one before and one after the key is applied, so every open derives the key the
        // same way.
        super(context, "athiptv_v2.db", null, 2, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                database.execSQL("PRAGMA cipher_default_kdf_iter = 32000");
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                database.execSQL("PRAGMA kdf_iter = 32000");
            }
        });
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging is switched on for each connection as it is configured, before any
        // table work.
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique constraint on _key makes a plain second insert of the same key fail, so each
        // key holds one value.
        db.execSQL("create table if not exists pref(_key text unique, _value text);");
        db.execSQL("create table if not exists recentwatch(mid text unique, title text, url text, genre text);");
        db.execSQL("create table if not exists iptvlist(_id integer primary key autoincrement, title text, num int, mid text, genre text, pglock int, sc text, url text, category text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because every create uses "if not exists", an upgrade only adds missing tables and
        // leaves existing rows untouched.
        onCreate(db);
    }
}
