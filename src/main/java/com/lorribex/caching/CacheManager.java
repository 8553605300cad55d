package com.lorribex.caching;

import java.util.Set;

/**
 *
 * Abstract cache manager.
 *
 */
abstract public class CacheManager {
    private Cache cache;

    /**
     * Constructor
     *
     * @param cacheName Cache name
     */
    public CacheManager(String cacheName) {
        // Loading from file at construction means a new manager starts with whatever was last
        // saved. load() is overridable, and an override runs before the subclass's own fields are
        // initialized.
        cache = new Cache(cacheName);
        load();
    }

    /**
     * Clean everything from the cache
     */
    public void clean() {
        // Clears memory only; the file keeps its old data until save(). clear() does both.
        cache.removeAllObjects();
    }

    /**
     * Clear cache
     */
    public void clear() {
        clean();
        save();
    }

    /**
     * Write cache data to file
     */
    public void save() {
        cache.writeCache();
    }

    /**
     * Load cache data from file
     */
    public void load() {
        cache.readCache();
    }

    /**
     * Get set of keys used in cache
     *
     * @return Set of keys
     */
    public Set<String> keySet() {
        return cache.allKeys();
    }

    /**
     * Check if cache is expired
     *
     * @return Is cache expired
     */
    public boolean isCacheExpired() {
        return cache.isExpired();
    }

    /**
     * Put data object into hash map with given key if data is not null
     *
     * @param key Data key
     * @param object Data object
     */
    public void setObjectForKey(String key, Object object)
    {
        // Null is ignored, so a key cannot be set to null; use removeObjectForKey instead.
        if (object == null) return;
        cache.setObjectForKey(key, object);
    }

    /**
     * Remove data object for given key
     *
     * @param key Data key
     */
    public void removeObjectForKey(String key) {
        cache.removeObjectForKey(key);
    }

    /**
     * Get data object for given key
     *
     * @param key Data key
     * @return Data object
     */
    public Object objectForKey(String key) {
        return cache.objectForKey(key);
    }
}
