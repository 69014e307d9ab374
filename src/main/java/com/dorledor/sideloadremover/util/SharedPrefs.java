/*
 * Static wrappers over the app's default SharedPreferences, so each setting is read or written
 * with one call. Writes use apply, which saves in the background. Reads fall back to "" for a
 * missing string and false for a missing boolean, so an unset flag counts as off.
 */
package com.dorledor.sideloadremover.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

    public static void putString(Context context, String key, String values) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, values);
        editor.apply();
    }

    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void putBoolean(Context context, String key, boolean values) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, values);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

}
