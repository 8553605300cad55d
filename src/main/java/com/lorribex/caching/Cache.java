package com.lorribex.caching;

import com.lorribex.helpers.ConversionHelper;
import com.lorribex.helpers.FileHandler;
import com.lorribex.settings.SettingsManager;
import com.welsavik.AppController;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import trikita.log.Log;

/**
 *
 * Cache data.
 *
 */
public class Cache {
    private static final String TAG = "Cache";

    /**
     * Cache name
     */
    public String name;

    /**
     * Key for cache update date in settings storage
     */
    public String cacheUpdatedDateKey;

    /**
     * Cache expiration length, let it default to 1 day
     */
    public long CACHE_EXPIRATION = 86400000;

    /**
     * Cache file path in cache directory
     */
    public String cacheFilePath;

    /**
     * Cache updated date
     */
    public Date cacheUpdatedDate;

    private boolean isWriting = false;
    private boolean isReading = false;
    private boolean isDirty = false;
    private HashMap<String, Object> data = new HashMap<String, Object>();

    /**
     * Constructor
     *
     * @param name Cache name
     */
    public Cache(String name) {
        this.name = name;
        // For example, the name "devices" gives the settings key "cache_devices_updatedDate".
        this.cacheUpdatedDateKey = "cache_" + this.name + "_updatedDate";

        // For example, the name "devices" gives "<cacheDir>/devices.cache".
        cacheFilePath = AppController.contextOfApplication.getCacheDir() + "/" + name + ".cache";
        Log.d(TAG, "cache=" + cacheFilePath);
    }

    /**
     * Constructor
     *
     * @param name Cache name
     * @param expiration Cache expiration period
     */
    public Cache(String name, long expiration) {
        this(name);
        CACHE_EXPIRATION = expiration;
    }

    /**
     * Clean cache data and write to file
     */
    public void clean() {
        removeAllObjects();
        writeCache();
    }

    /**
     * Get number of objects in cache
     *
     * @return Number of objects
     */
    public int count() {
        return data.size();
    }

    /**
     * Get the cache age
     *
     * @return Cache age in milliseconds
     */
    public long age() {
        // With no recorded date the age is 999999999 ms, about 11.6 days. That counts as expired
        // under the one-day default, but not when the expiration is set at or above that value.
        if (cacheUpdatedDate == null) return 999999999;
        return new Date().getTime() - cacheUpdatedDate.getTime();
    }

    /**
     * Check if cache is expired
     *
     * @return Is cache expired
     */
    public boolean isExpired() { return age() > CACHE_EXPIRATION; }

    /**
     * Get the object for given key
     *
     * @param key Data key
     * @return Object
     */
    public Object objectForKey(String key) {
        if (data == null) return null;
        return data.get(key);
    }

    /**
     * Put the data into hashmap with given key
     *
     * @param key Data key
     * @param object Data object
     */
    public void setObjectForKey(String key, Object object) {
        // Null objects are ignored and do not mark the cache dirty; use removeObjectForKey to
        // delete an entry.
        if (object == null) return;
        if (data == null) return;

        synchronized (data) {
            data.put(key, object);
        }

        isDirty = true;
    }

    /**
     * Remove the object for given key
     *
     * @param key Data key
     */
    public void removeObjectForKey(String key) {
        synchronized (data) {
            data.remove(key);
        }

        isDirty = true;
    }

    /**
     * Clear all cached data
     */
    public void removeAllObjects() {
        synchronized (data) {
            data.clear();
        }

        isDirty = true;
    }

    /**
     * Get all keys used in the cache
     *
     * @return Data keys
     */
    public Set<String> allKeys() {
        // Returns the map's live key view, so removing from the set removes the entry without
        // marking the cache dirty.
        return data.keySet();
    }

    /**
     * Get all objects used in the cache
     *
     * @return Data objects
     */
    public Collection<Object> allObjects() {
        return data.values();
    }

    /**
     * Update cache date
     *
     * @param date Last updated date
     */
    public void updateCacheDate(Date date) {
        cacheUpdatedDate = date;
        Log.d(TAG, "cacheUpdatedDate=" + date);

        // Stored in settings rather than in the cache file. saveSettings is not called here, so
        // the date persists only when settings are saved elsewhere.
        SettingsManager.sharedInstance().setValue(cacheUpdatedDateKey, ConversionHelper.convertDateToStringZulu(date));
    }

    /**
     * Check if cache file exist
     *
     * @return Does cache file exist
     */
    public boolean cacheFileExists() {
        File cacheFile = new File(cacheFilePath);
        return cacheFile.exists();
    }

    /**
     * Read cache from file
     */
    public void readCache() {
        if (!cacheFileExists()) {
            Log.d(TAG, "Cache file " + cacheFilePath + " not found");
            return;
        }

        HashMap<String, Object> dataFile = (HashMap<String, Object>)FileHandler.readFile(cacheFilePath);
        // A null read keeps the current in-memory data, yet the dirty flag is still cleared.
        if (dataFile != null) this.data = dataFile;

        isDirty = false;

        String lastUpdated = SettingsManager.sharedInstance().getValue(cacheUpdatedDateKey);
        cacheUpdatedDate = ConversionHelper.convertZuluStringToDate(lastUpdated);

        Log.d(TAG, "cache.updateDate=" + cacheUpdatedDate);
        Log.d(TAG, "cache.age=" + age());
        Log.d(TAG, "cache.expired=" + isExpired());
        Log.d(TAG, "cache.data=" + data);
    }

    /**
     * Write data to cache file if cache is dirty
     */
    public void writeCache() {
        // Writing only after a change keeps the stored date at the last actual write.
        if (!isDirty) {
            Log.d(TAG, "Cache is not dirty, nothing to write");
            return;
        }

        FileHandler.writeFile(cacheFilePath, data);
        // The date is stamped after the file is written.
        updateCacheDate(new Date());

        isDirty = false;
    }
}
