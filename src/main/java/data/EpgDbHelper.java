/*
 * Opens the SQLCipher-encrypted programme guide, which holds one epg table of channel id, type,
 * start, stop, title and description. getInstance hands out one shared helper. The hook sets the
 * key-derivation iteration count around keying, and each connection is put in WAL journal mode.
 */
package data;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Encrypted programme guide at schema version 2, the file that MyApplicationMain.migrateDatabase
 * makes from the plain athiptvepg.db.
 */
public class EpgDbHelper extends SQLiteOpenHelper {
    private static EpgDbHelper instance;
    private static Context instanceContext;

    /** One helper per application. */
    public static synchronized EpgDbHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the shared helper instead of reusing it.
        if (instance == null || instanceContext != application) {
            instance = new EpgDbHelper(application);
            instanceContext = application;
        }
        return instance;
    }

    private EpgDbHelper(Context context) {
        super(context, "athiptvepg_v2.db", null, 2, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                // preKey runs before the key is applied and sets the default count. postKey sets
                // the same 32000 for this file, and files written with one count do not open with
                // another.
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
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists epg(chid text, type int, start int, stop int, title text, descr text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is created only if absent, so moving up from version 1 leaves existing rows
        // and columns as they were.
        onCreate(db);
    }
}
