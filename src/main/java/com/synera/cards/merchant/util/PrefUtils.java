/*
 * Thin wrappers that store and read String and Long values in the app's default SharedPreferences,
 * with overloads taking the Context either first or last.
 */
package com.synera.cards.merchant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Methods for commonly used Preference functions.
 *
 */
public class PrefUtils {
    /**
     * The Context-last overloads delegate to the Context-first versions.
     */
    public static void saveString(String  key, String value, Context context){
        PrefUtils.saveString(context, key, value);
    };
    public static String loadString(String key, String default_value, Context context){
        return PrefUtils.loadString(context, key, default_value);
    };

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so the
     * value can be read back immediately but no success result is returned.
     */
    public static void saveString(Context context, String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Throws ClassCastException if key holds a value that is not a String.
     */
    public static String loadString(Context context, String key, String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(key, defaultValue);
    }
    /**
     * The Long is unboxed for putLong, so a null value throws NullPointerException.
     */
    public static void saveLong(Context context, String key, Long value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * defaultValue is unboxed for getLong, so passing null throws NullPointerException.
     */
    public static Long loadLong(Context context, String key, Long defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(key, defaultValue);
    }
}
