/*
 * Wraps a string map and converts entries on demand to int, long, boolean, int-array and
 * APIVersion values. Comma lists go through one shared split helper. Absent keys give defaults or
 * null instead of throwing.
 */
package com.peltabex.mediation.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.APIVersion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads typed values out of a map of strings. Numbers that are present but malformed throw
 * NumberFormatException.
 */
public class HashMapCaster {
    @NonNull
    private final HashMap<String, String> map;

    public HashMapCaster(@NonNull HashMap<String, String> map) {
        this.map = map;
    }

    @Nullable
    public String get(String key) {
        return map.get(key);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String value = map.get(key);
        // Trims before parsing, so " 7 " gives 7; a value that is present but blank throws rather
        // than falling back to the default.
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    public long getLong(String key) {
        String value = map.get(key);
        // An absent key gives 0, the same as getInt without a default.
        return value != null ? Long.parseLong(value.trim()) : 0;
    }

    public boolean getBool(String key) {
        String value = map.get(key);
        // Not trimmed, and only "true" is case-insensitive: "1" and "TRUE" give true, while " 1",
        // "yes" or an absent key give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    @Nullable
    public int[] getIntArray(String key) {
        // Example: "3, ,7" splits into [3, 7]; an empty value gives an empty array, while an
        // absent key gives null.
        String[] parts = split(key);
        if (parts == null) {
            return null;
        }
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // split has already trimmed the parts, so only non-numeric text throws here.
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    @Nullable
    public APIVersion getAPIVersion(String key) {
        String value = map.get(key);
        return value != null ? new APIVersion(value) : null;
    }

    @Nullable
    public ArrayList<APIVersion> getAPIVersions(String key) {
        String[] parts = split(key);
        if (parts == null) {
            return null;
        }
        ArrayList<APIVersion> versions = new ArrayList<>(parts.length);
        for (String part : parts) {
            versions.add(new APIVersion(part));
        }
        return versions;
    }

    /** Comma list with blanks trimmed and empty entries dropped; null when the key is absent. */
    @Nullable
    private String[] split(String key) {
        String value = map.get(key);
        if (value == null) {
            return null;
        }
        ArrayList<String> parts = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts.toArray(new String[0]);
    }
}
