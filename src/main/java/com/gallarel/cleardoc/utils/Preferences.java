package com.gallarel.cleardoc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings (login state, session ids, device name, stored app version), kept
 * in one private SharedPreferences file.
 */
public class Preferences {

    private static final String PREF_NAME = "cleardoc_preferences";

    private final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void storeStringPreference(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * A missing or empty value comes back as the literal "", so callers may compare it with == "".
     */
    public String getStringPreference(Context context, String key) {
        String value = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, null);
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value;
    }

    public void storeBooleanPreference(Context context, String key, boolean value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * False when the key was never stored.
     */
    public boolean getBooleanPreference(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public void clearAllPref() {
        sharedPreferences.edit().clear().apply();
    }
}
