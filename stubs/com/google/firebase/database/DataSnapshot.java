// Stand-in for a Firebase Realtime Database snapshot (hosted database, not served by the
// registry): the value at one location when a listener was called; see FirebaseDatabase.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mValue != null;
    }

    /** A String, Long, Double or Boolean leaf, a Map (a copy, sorted by key) for a node, or null. */
    public Object getValue() {
        // Array-like nodes stay Maps here; Firebase may return a List when the keys are small
        // integers.
        return copy(mValue);
    }

    /** The value mapped onto the class's fields by Gson. */
    public <T> T getValue(Class<T> valueType) {
        if (mValue == null)
            return null;
        Gson gson = new Gson();
        return gson.fromJson(gson.toJsonTree(mValue), valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet())
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    public DataSnapshot child(String path) {
        String normalized = DatabaseReference.normalize(path);
        return new DataSnapshot(DatabaseReference.keyOf(normalized), FirebaseDatabase.valueAt(mValue, normalized));
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        return copy;
    }
}
