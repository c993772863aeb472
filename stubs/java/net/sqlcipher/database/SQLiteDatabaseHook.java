/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library exists only for Android
 * devices: the hook that SQLCipher calls before and after keying a database.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
