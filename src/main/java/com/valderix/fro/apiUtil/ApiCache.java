package com.valderix.fro.apiUtil;

import com.valderix.fro.ExpressApplication;

/**
 * Stored API answers, one per key (api and its params), kept in ResponseDatabase.
 */
public class ApiCache {

    public class CacheEntry {
        public long timestamp;
        public String key;
        public String value;
    }

    private static ResponseDatabase database() {
        return ResponseDatabase.getInstance(ExpressApplication.getInstance().getAppContext());
    }

    /** Inserts or replaces the answer stored under key. */
    static synchronized void write(String key, String value) {
        ResponseDatabase db = database();
        if (db == null) return;
        CacheEntry entry = new ApiCache().new CacheEntry();
        entry.timestamp = System.currentTimeMillis();
        entry.key = key;
        entry.value = value;
        if (db.getResponse(key) == null) {
            db.insertResponse(entry);
        } else {
            db.updateResponse(entry);
        }
    }

    /** The answer stored under key, or null. */
    static synchronized String read(String key) {
        ResponseDatabase db = database();
        CacheEntry entry = db == null ? null : db.getResponse(key);
        return entry == null ? null : entry.value;
    }

    static synchronized void clear() {
        ResponseDatabase db = database();
        if (db != null) db.clearAllResponses();
    }
}
