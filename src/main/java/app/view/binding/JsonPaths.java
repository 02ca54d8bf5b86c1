/*
 * Reads and writes values in nested JSONObjects by dotted paths such as "a.b.c". A read walks each
 * segment except the last and returns the given default when a level or the final value is
 * missing. A write creates any missing intermediate objects before storing the value.
 */
package app.view.binding;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

public class JsonPaths {

    public static boolean getBoolean(JSONObject json, String path, boolean v) {
        Object obj = findValue(json, path);
        if (obj != null) {
            // A stored false is returned as false, not the default; a non-Boolean value throws
            // ClassCastException.
            return (boolean) obj;
        } else {
            return v;
        }
    }

    public static Object getValue(JSONObject json, String path, Object v) {
        Object obj = findValue(json, path);
        if (obj != null) {
            return obj;
        } else {
            return v;
        }
    }

    private static Object findValue(JSONObject json, String path) {
        int i;

        String[] t = path.split("\\.");
        // Stops as soon as a level is missing, leaving json null so the read returns null.
        for (i = 0; i < t.length - 1 && json != null; i++) {
            json = json.getJSONObject(t[i]);
        }

        if (json != null) {
            return json.get(t[t.length - 1]);
        } else {
            return null;
        }
    }

    public static void putValue(JSONObject json, String path, Object v) {
        putPath(json, path, v);
    }

    private static void putPath(JSONObject store, String key, Object v) {
        String[] t = key.split("\\.");
        key = t[0];
        // walk down the dotted path, creating missing intermediate objects
        while (t.length - 1 > 0) {
            if (store.getJSONObject(key) == null) {
                store.put(key, new JSONObject());
            }
            store = store.getJSONObject(key);
            // Drops the first segment each pass; for "a.b.c" it ensures a, then a.b, then stores c
            // there.
            t = Arrays.copyOfRange(t, 1, t.length);
            key = t[0];
        }
        store.put(t[t.length - 1], v);
    }
}
