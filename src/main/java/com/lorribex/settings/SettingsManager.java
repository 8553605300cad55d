/*
 * Wraps the application's default SharedPreferences behind a singleton created on first use, and
 * stores plain string values by key. setValue and removeValue each open their own editor and
 * commit it synchronously, so each write is on disk before the call returns. clearSettings wipes
 * every key in that preference file, including the "session" entry that SessionManager keeps
 * there. fetchSettings does no I/O: it marks the settings as fetched, sends a broadcast and
 * reports to its callback before returning.
 */
package com.lorribex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.welsavik.AppController;

import java.util.Map;

import trikita.log.Log;

public class SettingsManager {

    private static SettingsManager instance;

    private static final String TAG = "SettingsManager";

    private static final String SETTINGS_KEY = "mySettings";

    public boolean didFetchSettings;

    public boolean isFetching;

    public SettingsManager() {
        Log.i(TAG, "CONSTRUCTOR");
        this.didFetchSettings = false;
        this.isFetching = false;
    }

    public static synchronized SettingsManager sharedInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    // lifecycle methods
    public void initialize() {
        Log.i(TAG, "initialize");
        this.didFetchSettings = false;
        this.isFetching = false;
        this.loadSettings();

        AppHelper.sendBroadcast("NOTIF_SETTINGS_MANAGER_INITIALIZED", null);
    }

    public void clear() {
        Log.i(TAG,"clear");
        this.clearSettings();

        AppHelper.sendBroadcast("NOTIF_SETTINGS_MANAGER_CLEARED", null);
    }

    // - cache
    private boolean cacheExists() {
        // Returns true unconditionally, so loadSettings always runs cacheLoad.
        return true;
    }

    /**
     * Only gets the preferences object and sends a broadcast; no values are copied into fields, so
     * getValue reads from the preferences on each call.
     */
    private void cacheLoad() {
        Log.d(TAG, "cacheLoad");

        Context context = AppController.contextOfApplication;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        AppHelper.sendBroadcast("NOTIF_SETTINGS_MANAGER_CACHE_LOADED", null);
    }

    private void cacheSave() {
        Log.d(TAG, "cacheSave");

        Context context = AppController.contextOfApplication;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();
        // Commits an editor with no changes, so the stored data stays as it is before the
        // broadcast goes out.
        editor.commit();

        AppHelper.sendBroadcast("NOTIF_SETTINGS_MANAGER_CACHE_SAVED", null);
    }

    private void cacheClear() {
        Log.d(TAG, "cacheClear");

        Context context = AppController.contextOfApplication;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in the default preference file, not only the keys written through this
        // class.
        editor.clear();
        editor.commit();

        AppHelper.sendBroadcast("NOTIF_SETTINGS_MANAGER_CACHE_CLEARED", null);
    }

    // public methods
    public void loadSettings() {
        Log.i(TAG, "loadSettings");

        // load cache
        if (this.cacheExists()) {
            cacheLoad();
        }

        AppHelper.sendBroadcast("NOTIF_SETTINGS_MANAGER_SETTINGS_LOADED", null);
    }

    public void saveSettings() {
        Log.i(TAG, "saveSettings");

        this.cacheSave();

        AppHelper.sendBroadcast("NOTIF_SETTINGS_MANAGER_SETTINGS_SAVED", null);
    }

    public void clearSettings() {
        Log.i(TAG, "clearSettings");

        this.cacheClear();

        AppHelper.sendBroadcast("NOTIF_SETTINGS_MANAGER_SETTINGS_CLEARED", null);
    }

    /**
     * Reports a value of any type stored under the key, whereas getValue returns only strings.
     */
    public boolean valueExists(String key) {
        Context context = AppController.contextOfApplication;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.contains(key);
    }

    public void setValue(String key, String value) {
        Context context = AppController.contextOfApplication;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // save
        SharedPreferences.Editor editor = settings.edit();
        // SharedPreferences treats putting a null string as removing the key.
        editor.putString(key, value);
        editor.commit();
    }

    public String getValue(String key) {
        Context context = AppController.contextOfApplication;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key is absent. A value of another type under the key makes
        // getString throw ClassCastException.
        return settings.getString(key,null);
    }

    public void removeValue(String key) {
        Context context = AppController.contextOfApplication;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // remove
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    public void log() {
        Context context = AppController.contextOfApplication;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        for(Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            // Logs every stored entry of any type through toString; null values print as empty.
            String value = entry.getValue() != null ? entry.getValue().toString() : "";
            Log.d(TAG, entry.getKey() + "=" + value);
        }
    }


    public void fetchSettings(CompletionCallback completionCallback) {
        Log.d(TAG, "fetchSettings");

        // report failure if a fetch is already in progress
        if (this.isFetching) {
            if (completionCallback != null) {
                completionCallback.onCompletion(false, null);
            }
        }

        // update the settingsManager's fetching status
        this.isFetching = true;

        // Cleared right away because nothing runs between these two lines, so isFetching is false
        // again before the completion callback runs.
        this.isFetching = false;

        // update the settingsManager's fetched status
        this.didFetchSettings = true;

        // send out the notification
        AppHelper.sendBroadcast("NOTIF_SETTINGS_FETCHED", "");

        // execute the completion function if any
        if (completionCallback != null) {
            completionCallback.onCompletion(true, null);
        }
    }

}
