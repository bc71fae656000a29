/*
 * Wraps a mutable map of column names to text values. Every getter reads the map, and the
 * defaulting getters treat a missing key and a stored null alike.
 */
package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a database query or a server answer: column names to text values.
 */
public class DataRow {

    /**
     * Public and mutable, so callers add columns directly; for example, LinkedObjectUtils.addForms
     * puts in destinationtype.
     */
    public final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public String get(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public boolean has(String key) {
        // Returns false for a key stored with a null value, matching how getOrDefault treats it.
        return values.get(key) != null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
