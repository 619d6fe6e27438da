// Stand-in for the Getui push SDK (com.igexin, not served by a registry): own small implementation.
package com.igexin.push.core.b;

import android.util.Log;

import com.igexin.push.util.EncryptUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's key/value store (in memory): keys are ints, values bytes.
 */
public class g {

    private static final g INSTANCE = new g();

    private final Map<Integer, byte[]> table = Collections.synchronizedMap(new HashMap<Integer, byte[]>());

    public static g a() {
        return INSTANCE;
    }

    public Map<Integer, byte[]> table() {
        return table;
    }

    /**
     * The stored bytes of key, or null.
     */
    public byte[] get(int key) {
        return table.get(key);
    }

    /**
     * Saves a plain text value (UTF-8).
     */
    public static void access$5000(g owner, Map<Integer, byte[]> table, int key, String value) {
        access$5900(owner, table, key, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves bytes; null removes the key.
     */
    public static void access$5900(g owner, Map<Integer, byte[]> table, int key, byte[] value) {
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    /**
     * The encrypted UTF-8 bytes of value, or null.
     */
    public static byte[] access$6700(g owner, String value) {
        return value == null ? null : EncryptUtils.getBytesEncrypted(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Called when a connect task has saved its values.
     */
    public void f() {
        Log.i("PushStore", "saved keys " + table.keySet());
    }
}
