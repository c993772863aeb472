/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): the open helper, handed on to the platform's
 * android.database.sqlite.SQLiteOpenHelper. The password is accepted and not applied; the hook runs
 * on each open as SQLCipher runs it around keying.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, final SQLiteDatabaseHook hook) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
				if (hook != null) {
					hook.preKey(wrap(db));
					hook.postKey(wrap(db));
				}
				SQLiteOpenHelper.this.onConfigure(wrap(db));
			}

			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (database == null || database.db != db) {
			database = new SQLiteDatabase(db);
		}
		return database;
	}

	/**
	 * The password is ignored here, where SQLCipher uses it to key the database.
	 */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return wrap(helper.getWritableDatabase());
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return wrap(helper.getReadableDatabase());
	}

	public void onConfigure(SQLiteDatabase db) {
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
