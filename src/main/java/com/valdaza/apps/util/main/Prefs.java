/*
 * Wraps one SharedPreferences instance with typed getters and setters. Each setter opens its own
 * editor and calls commit, which writes synchronously, so the value is stored before the call
 * returns.
 */
package com.valdaza.apps.util.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

    /**
     * Protected so subclasses share the same preferences instance.
     */
    protected SharedPreferences mSharedPrefs;

    /**
     * Uses the default preferences file for the given context.
     */
    public Prefs(Context c) {
        this(PreferenceManager.getDefaultSharedPreferences(c));
    }

    public Prefs(SharedPreferences prefs) {
        mSharedPrefs = prefs;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSharedPrefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mSharedPrefs.getInt(key, defValue);
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPrefs;
    }

    public String getString(String key, String defValue) {
        return mSharedPrefs.getString(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor mEditor = mSharedPrefs.edit();
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor mEditor = mSharedPrefs.edit();
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor mEditor = mSharedPrefs.edit();
        mEditor.putString(key, value);
        mEditor.commit();
    }

    /**
     * Stores the negation of the current value, so a missing key with defValue false becomes true.
     */
    public void toggleBoolean(String key, boolean defValue) {
        boolean value = getBoolean(key, defValue);
        setBoolean(key, !value);
    }
}
