package com.valvibex.vodauth;

/**
 * System properties for the VOD side, read and written as the app's PropertyStore does.
 */
public class PropertyStore {
    /**
     * Both methods delegate to the app's PropertyStore, so both sides share the same values.
     */
    public static String getPropertyOrDefault(String key, String defVal) {
        return com.valvibex.iptvauth.PropertyStore.getProperty(key, defVal);
    }

    public static void setProperty(String key, String value) {
        com.valvibex.iptvauth.PropertyStore.setProperty(key, value);
    }
}
