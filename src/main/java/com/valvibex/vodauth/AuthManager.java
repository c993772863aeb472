package com.valvibex.vodauth;

import android.app.Application;
import android.content.SharedPreferences;

import net.sqlcipher.database.SQLiteDatabase;

import com.valvibex.iptvauth.LibLoader;
import com.valvibex.iptvauth.MyApplicationMain;

import app.media.MainDbHelper;

public class AuthManager {
    static Application appContext;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    MainDbHelper dbHelper;
    public SQLiteDatabase readDb;
    public SQLiteDatabase writeDb;

    public AuthManager(Application application) {
        appContext = application;
    }

    public void initialize() {
        AuthManager.prefs = appContext.getSharedPreferences("vod", 0);
        AuthManager.prefsEditor = AuthManager.prefs.edit();
        dbHelper = new MainDbHelper(appContext);
        writeDb = dbHelper.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
        readDb = dbHelper.getReadableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
    }

    /** The app has one parental PIN: the live side's pin_code. */
    public String getPinCode() {
        return MyApplicationMain.getIptvAuth().getPinCode();
    }
}
