/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library exists only for Android
 * devices. Every call is handed on to the platform's android.database.sqlite.SQLiteDatabase: keys and
 * cipher PRAGMAs are accepted and not applied, "ATTACH ... KEY ''" attaches the plain file, and
 * "SELECT sqlcipher_export('main', 'x')" copies the tables and indexes of x into main.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
	public interface CursorFactory {
	}

	private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^\\s*(ATTACH\\s+.*?)\\s+KEY\\s+'[^']*'\\s*;?\\s*$");
	private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*,\\s*'([^']+)'\\s*\\)\\s*;?\\s*$");
	private static final Pattern CIPHER_PRAGMA = Pattern.compile("(?is)^\\s*PRAGMA\\s+(\\w+\\.)?(key|rekey|kdf_iter|cipher\\w*)\\b.*");

	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Empty here, whereas SQLCipher loads its native libraries in loadLibs.
	 */
	public static void loadLibs(Context context) {
	}

	/**
	 * The password and factory are ignored, so the file is opened unencrypted, where SQLCipher
	 * keys it with the password. The hook still runs once.
	 */
	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
		SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
		if (hook != null) {
			hook.preKey(database);
			hook.postKey(database);
		}
		return database;
	}

	public void execSQL(String sql) {
		if (!CIPHER_PRAGMA.matcher(sql).matches()) {
			db.execSQL(sql);
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	/** Runs a statement that may return rows (PRAGMA journal_mode, SELECT sqlcipher_export). */
	public void rawExecSQL(String sql) {
		if (CIPHER_PRAGMA.matcher(sql).matches()) {
			return;
		}
		Matcher attach = ATTACH_KEY.matcher(sql);
		if (attach.matches()) {
			sql = attach.group(1);
		}
		Matcher export = EXPORT.matcher(sql);
		if (export.matches()) {
			export(export.group(1), export.group(2));
			return;
		}
		Cursor cursor = db.rawQuery(sql, null);
		try {
			cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Imitates SQLCipher's sqlcipher_export SQL function by copying the schema and table rows
	 * through ordinary statements.
	 */
	private void export(String target, String source) {
		List<String[]> objects = new ArrayList<>();
		Cursor cursor = db.rawQuery("SELECT type, name, sql FROM " + source + ".sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' ORDER BY type <> 'table'", null);
		try {
			while (cursor.moveToNext()) {
				objects.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
			}
		} finally {
			cursor.close();
		}
		for (String[] object : objects) {
			String create = object[2].replaceFirst("(?i)^(CREATE\\s+(UNIQUE\\s+)?(TABLE|INDEX|VIEW|TRIGGER)\\s+(IF\\s+NOT\\s+EXISTS\\s+)?)", "$1" + target + ".");
			db.execSQL(create);
			if (object[0].equals("table")) {
				db.execSQL("INSERT INTO " + target + ".\"" + object[1] + "\" SELECT * FROM " + source + ".\"" + object[1] + "\"");
			}
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(db.compileStatement(sql));
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void close() {
		db.close();
	}
}
