/*
 * Wraps the app's default SharedPreferences in one lazily created shared instance, with a typed
 * get and set pair for int, long, boolean and String values. Each setter opens an editor, stores
 * one value and calls apply, so the new value is visible to getters at once and is written to disk
 * in the background. Getters return the supplied default when the key is absent.
 */
package com.alsavex.common.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    private static AppPreferences instance = null;

    private String pendingKey;
    private SharedPreferences preferences;

    private AppPreferences(Context context) {
        // The application context is used so the cached instance keeps no reference to the
        // caller's activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        pendingKey = null;
    }

    /**
     * The context argument is not used; the instance is built from
     * CommonApplicationDelegate.getContext(), so CommonApplicationDelegate.init must have run
     * before the first call.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(CommonApplicationDelegate.getContext());
        }

        return instance;
    }

    @SuppressLint("CommitPrefEdits")
    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key, int defValue) {
        // SharedPreferences throws ClassCastException if the key holds a value of another type, so
        // each key should always be read with the same typed getter it was written with.
        return preferences.getInt(key, defValue);
    }

    @SuppressLint("CommitPrefEdits")
    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    @SuppressLint("CommitPrefEdits")
    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @SuppressLint("CommitPrefEdits")
    public void setString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
