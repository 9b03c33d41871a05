/*
 * Wraps one named SharedPreferences file that is private to the app and adds logged, typed getters
 * and setters. Load is the only place that fills prefs and editor, so it must run before any get,
 * set, Save or Reset call. Until then both fields are null. Every setter writes through the one
 * shared editor and calls apply, which updates memory at once and writes in the background. Save
 * and Reset use commit instead, which writes synchronously.
 */
package com.calranor.privacycore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class KeyValueStore {

    private final Activity activity;
    private final String fileName;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Starts true, so verbose logs appear until SetDebugLog(false) is called.
     */
    private boolean debugLog = true;

    // CTOR

    public KeyValueStore(Activity currentActivity, String name) {
        fileName = name;
        // Passes true directly, so this line logs even after debug logging has been turned off.
        Logger.logVerbose(true, "KeyValueStore()");
        activity = currentActivity;
    }

    // PUBLIC

    public boolean GetBoolean(String key, boolean defaultValue) {
        Logger.logVerbose(debugLog, "GetBoolean: Name: '" + key + "'");
        return prefs.getBoolean(key, defaultValue);
    }

    public float GetFloat(String key, float defaultValue) {
        Logger.logVerbose(debugLog, "GetFloat: Name: '" + key + "'");
        return prefs.getFloat(key, defaultValue);
    }

    public int GetInt(String key, int defaultValue) {
        Logger.logVerbose(debugLog, "GetInt: Name: '" + key + "'");
        return prefs.getInt(key, defaultValue);
    }

    public long GetLong(String key, long defaultValue) {
        Logger.logVerbose(debugLog, "GetLong: Name: '" + key + "'");
        return prefs.getLong(key, defaultValue);
    }

    public String GetString(String key, String defaultValue) {
        Logger.logVerbose(debugLog, "GetString: Name: '" + key + "'");
        return prefs.getString(key, defaultValue);
    }

    public void Load() {
        Logger.logVerbose(debugLog, "Load");
        // Calling Load again reopens the same file and replaces the editor.
        prefs = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void Reset() {
        Logger.logVerbose(debugLog, "Reset");
        // clear marks every key in this file for removal, and commit writes that result before
        // returning.
        editor.clear();
        editor.commit();
    }

    public void Save() {
        Logger.logVerbose(debugLog, "Save");
        // Each setter has already applied its own change, so this only forces a synchronous write.
        editor.commit();
    }

    public void SetBoolean(String key, boolean value) {
        Logger.logVerbose(debugLog, "SetBoolean: Name: '" + key + "' , Value: '" + value + "'");
        editor.putBoolean(key, value).apply();
    }

    public void SetDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void SetFloat(String key, float value) {
        Logger.logVerbose(debugLog, "SetFloat: Name: '" + key + "' , Value: '" + value + "'");
        editor.putFloat(key, value).apply();
    }

    public void SetInt(String key, int value) {
        Logger.logVerbose(debugLog, "SetInt: Name: '" + key + "' , Value: '" + value + "'");
        editor.putInt(key, value).apply();
    }

    public void SetLong(String key, long value) {
        Logger.logVerbose(debugLog, "SetLong: Name: '" + key + "' , Value: '" + value + "'");
        editor.putLong(key, value).apply();
    }

    public void SetString(String key, String value) {
        Logger.logVerbose(debugLog, "SetString: Name: '" + key + "' , Value: '" + value + "'");
        editor.putString(key, value).apply();
    }

    public void SetStringSet(String key, Set<String> value) {
        Logger.logVerbose(debugLog, "SetStringSet: Name: '" + key + "' , Value: '" + value + "'");
        // The stored set must not be modified by the caller after this call, because
        // SharedPreferences may keep that instance.
        editor.putStringSet(key, value).apply();
    }

}
