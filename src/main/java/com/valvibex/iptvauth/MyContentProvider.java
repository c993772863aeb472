/*
 * Exposes the pref key-value table of an encrypted database to other components. onCreate opens
 * that database through the PinDbHelper singleton, using a key returned by a native method.
 * Queries read the pref table directly, and updates write known keys one row each. Deleting,
 * inserting and type lookup have no effect here.
 */
package com.valvibex.iptvauth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import app.channels.PinDbHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class MyContentProvider extends ContentProvider {
	private SQLiteDatabase database;
	static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
		uriMatcher.addURI("com.valvibex.iptvauth.MyContentProvider", "pref", 1);
		uriMatcher.addURI("com.valvibex.iptvauth.MyContentProvider", "pref/*", 1);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Loads SQLCipher first, because the provider can be created before the Application's
		// onCreate has run.
		net.sqlcipher.database.SQLiteDatabase.loadLibs(getContext());

		PinDbHelper helper = PinDbHelper.getInstance(getContext());
		database = helper.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(getContext()));

		// Returning false reports that the provider failed to start.
		return (database == null) ? false : true;
	}

	/**
	 * The URI is not matched here; every query reads the pref table. When no sort order is given,
	 * rows are sorted by _key.
	 */
	@Override
	public Cursor query(Uri uri, 
	                    String[] projection,
	                    String selection,
	                    String[] selectionArgs, 
	                    String sortOrder) {
		if (sortOrder == null || sortOrder.isEmpty()) {
			sortOrder = "_key";
		}

		Cursor c = database.query("pref", projection, selection, selectionArgs, null, null, sortOrder);
		// Registers the URI so observers of it are told when the cursor's data changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Selection and its arguments are ignored. Each of the nine known keys present in values with
	 * a non-null value is written as its own (_key, _value) row, with INSERT OR REPLACE replacing
	 * any conflicting row. The return value is the number of keys written; for example, values
	 * holding auth_id and pin_code give 2. A value that is not a String throws ClassCastException.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		String access_token = (String)values.get("access_token");
		String refresh_token = (String)values.get("refresh_token");
		String auth_xml = (String)values.get("auth_xml");
		String auth_id = (String)values.get("auth_id");
		String auth_status = (String)values.get("auth_status");
		String auth_ip = (String)values.get("auth_ip");
		String auth_by = (String)values.get("auth_by");
		String auth_expire = (String)values.get("auth_expire");
		String pin_code = (String)values.get("pin_code");

		int count = 0;

		switch (uriMatcher.match(uri)) {
			case 1:
				if (access_token != null) {
					count++;
					// sqlEscapeString wraps the value in single quotes and doubles any quote
					// inside it, so it can be placed directly into the SQL text.
					access_token = DatabaseUtils.sqlEscapeString(access_token);
					String query = "insert or replace into pref(_key,_value) values('access_token'," + access_token + ")";
					database.execSQL(query);
				}

				if (refresh_token != null) {
					count++;
					refresh_token = DatabaseUtils.sqlEscapeString(refresh_token);
					String query = "insert or replace into pref(_key,_value) values('refresh_token'," + refresh_token + ")";
					database.execSQL(query);
				}

				if (auth_xml != null) {
					count++;
					auth_xml = DatabaseUtils.sqlEscapeString(auth_xml);
					String query = "insert or replace into pref(_key,_value) values('auth_xml'," + auth_xml + ")";
					database.execSQL(query);
				}

				if (auth_id != null) {
					count++;
					auth_id = DatabaseUtils.sqlEscapeString(auth_id);
					String query = "insert or replace into pref(_key,_value) values('auth_id'," + auth_id + ")";
					database.execSQL(query);
				}

				if (auth_status != null) {
					count++;
					auth_status = DatabaseUtils.sqlEscapeString(auth_status);
					String query = "insert or replace into pref(_key,_value) values('auth_status'," + auth_status + ")";
					database.execSQL(query);
				}

				if (auth_ip != null) {
					count++;
					auth_ip = DatabaseUtils.sqlEscapeString(auth_ip);
					String query = "insert or replace into pref(_key,_value) values('auth_ip'," + auth_ip + ")";
					database.execSQL(query);
				}

				if (auth_by != null) {
					count++;
					auth_by = DatabaseUtils.sqlEscapeString(auth_by);
					String query = "insert or replace into pref(_key,_value) values('auth_by'," + auth_by + ")";
					database.execSQL(query);
				}

				if (auth_expire != null) {
					count++;
					auth_expire = DatabaseUtils.sqlEscapeString(auth_expire);
					String query = "insert or replace into pref(_key,_value) values('auth_expire'," + auth_expire + ")";
					database.execSQL(query);
				}

				if (pin_code != null) {
					count++;
					pin_code = DatabaseUtils.sqlEscapeString(pin_code);
					String query = "insert or replace into pref(_key,_value) values('pin_code'," + pin_code + ")";
					database.execSQL(query);
				}

				break;
		}
		return count;
	}
}
