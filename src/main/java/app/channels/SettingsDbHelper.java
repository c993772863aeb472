/*
 * Opens a second SQLCipher file with the same key-derivation settings as PinDbHelper, but it
 * creates no tables and does nothing on upgrade.
 */
package app.channels;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Encrypted settings database; no table of it is read.
 */
public class SettingsDbHelper extends SQLiteOpenHelper {
    public SettingsDbHelper(Context context) {
        // The file is at schema version 2, and the same 32000-iteration key derivation is set
        // before and after the key is applied.
        super(context, "athsettings_v2.db", null, 2, new SQLiteDatabaseHook() {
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

    /**
     * No schema is created, so a new file stays empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
