package com.valvibex.vodauth;

import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The VOD catalogue; for now only what the player calls on it.
 */
public class MainActivity extends AppCompatActivity {
    /** The login reply's ndata (Base64 of the auth XML) as the XML text. */
    public static String decodeNdata(String ndata) {
        try {
            return new String(Base64.decode(ndata, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
