// Stand-in for a Firebase Realtime Database location (hosted database, not served by the
// registry); see FirebaseDatabase. Values are stored as Gson writes them: a POJO becomes a node
// of its fields, whole numbers become Long, null removes the location.
package com.google.firebase.database;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String path) {
        // Firebase's child() throws DatabaseException for keys with '.', '#', '$', '[' or ']';
        // this stub accepts any path.
        return new DatabaseReference(mDatabase, normalize(mPath + "/" + path));
    }

    public String getKey() {
        return keyOf(mPath);
    }

    /** The write is applied at once; the task is complete and its listeners run on the main thread. */
    public Task<Void> setValue(Object value) {
        // Gson maps the value by its fields, unlike Firebase's mapper, which reads public fields
        // and getters.
        mDatabase.write(mPath, toTree(new Gson().toJsonTree(value)));
        // Already complete here; Firebase completes it only after the server confirms the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(mPath, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.addListener(mPath, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(mPath, listener);
    }

    static String normalize(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty())
                keys.add(key);
        }
        return TextUtils.join("/", keys);
    }

    static String keyOf(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    private static Object toTree(JsonElement json) {
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean())
                return p.getAsBoolean();
            if (!p.isNumber())
                return p.getAsString();
            double d = p.getAsDouble();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) p.getAsLong() : (Object) d;
        }
        Map<String, Object> node = new TreeMap<>();
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet())
                putChild(node, entry.getKey(), toTree(entry.getValue()));
        } else if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++)
                putChild(node, String.valueOf(i), toTree(array.get(i)));
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        if (value != null)
            node.put(key, value);
    }
}
