/*
 * Reads and writes string values in one private SharedPreferences file; booleans are stored as
 * text and parsed back.
 */
package com.nordemex.mobile.isai.appbabyschool.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all kept as strings in one preference file.
 */
public class ZyoSharePrefence {
    private static final String PREF_NAME = "ZyoSharePrefence";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key) {
        // A key that was never set gives null.
        return getPreferences(context).getString(key, null);
    }

    public static void setValue(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanValue(Context context, String key) {
        // Only stored text equal to "true", in any letter case, gives true; null or other text
        // gives false.
        return Boolean.parseBoolean(getStringValue(context, key));
    }
}
