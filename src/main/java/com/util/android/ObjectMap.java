/*
 * Keeps objects in one process-wide map under Long ids, so an intent only has to carry the id. put
 * stores an object and returns its new id. take removes the entry, so a second take with the same
 * id gives null.
 */
package com.util.android;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds objects in the process under a Long id, so that only the id travels in an intent.
 */
public class ObjectMap {
    private static final ObjectMap instance = new ObjectMap();
    private final Map<Long, Object> objects = new HashMap<>();
    private long lastId;

    public static ObjectMap getInstance() {
        return instance;
    }

    public synchronized Long put(Object object) {
        // Ids start at 1 and grow by one for each put. So 0, the default that take passes to
        // getLongExtra, never names a stored object.
        Long id = ++lastId;
        objects.put(id, object);
        return id;
    }

    /**
     * Removes the object whose id the intent holds under key.
     * @return the object, or null when there is none
     */
    public synchronized Object take(Intent intent, String key) {
        if (intent == null || !intent.hasExtra(key)) return null;
        return objects.remove(intent.getLongExtra(key, 0));
    }
}
