// Stand-in for the Firebase Realtime Database (Google's hosted database, not served by the
// registry): one in-memory tree for the process. Leaves are String, Long, Double or Boolean,
// nodes are key-sorted maps; a write at a path posts onDataChange, on the main thread, to every
// listener at, above or below that path whose value the write changed, and a new listener gets
// the current value (posted to the main thread).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    // The tree is copied along the written path, never changed in place, so snapshots stay fixed.
    private Object mRoot;
    private final Map<String, List<ValueEventListener>> mListeners = new TreeMap<>();

    /**
     * No FirebaseApp is needed here; Firebase throws IllegalStateException when the default app is
     * not initialized.
     */
    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        // The path is not checked here; Firebase throws DatabaseException for '.', '#', '$', '['
        // or ']'.
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    static Object valueAt(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized void write(String path, Object value) {
        Object oldRoot = mRoot;
        mRoot = put(oldRoot, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
        for (Map.Entry<String, List<ValueEventListener>> entry : mListeners.entrySet()) {
            String at = entry.getKey();
            Object now = valueAt(mRoot, at);
            Object before = valueAt(oldRoot, at);
            if (before == null ? now != null : !before.equals(now)) {
                for (ValueEventListener listener : entry.getValue())
                    post(at, listener, now, true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length)
            return value;
        Map<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null)
            copy.remove(keys[i]);
        else
            copy.put(keys[i], child);
        // Firebase keeps no empty nodes.
        return copy.isEmpty() ? null : copy;
    }

    synchronized void addListener(String path, ValueEventListener listener, boolean keep) {
        if (keep) {
            List<ValueEventListener> list = mListeners.get(path);
            if (list == null)
                mListeners.put(path, list = new ArrayList<>());
            list.add(listener);
        }
        post(path, listener, valueAt(mRoot, path), keep);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = mListeners.get(path);
        if (list != null && list.remove(listener) && list.isEmpty())
            mListeners.remove(path);
    }

    private synchronized boolean isListening(String path, ValueEventListener listener) {
        List<ValueEventListener> list = mListeners.get(path);
        return list != null && list.contains(listener);
    }

    private void post(final String path, final ValueEventListener listener, final Object value, final boolean kept) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A listener removed before the post runs hears nothing more.
                if (!kept || isListening(path, listener))
                    listener.onDataChange(new DataSnapshot(DatabaseReference.keyOf(path), value));
            }
        });
    }
}
