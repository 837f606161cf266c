/*
 * Process-wide name-to-object map behind a holder singleton; Hashtable synchronizes each put and
 * get.
 */
package com.garsadex.ssl.vpn.common;

import java.util.Hashtable;
import java.util.Map;

public class ValueStore {

    private Map values = new Hashtable();

    public static ValueStore getInstance() {
        return ValueStoreHolder.instance;
    }

    /**
     * Hashtable rejects a null name or value with NullPointerException.
     */
    public void put(String name, Object value) {
        values.put(name, value);
    }

    /**
     * A stored value is never null, so a null result means the name is absent and defaultValue is
     * returned.
     */
    public Object getOrDefault(String name, Object defaultValue) {
        Object result = values.get(name);
        if (result != null) {
            return result;
        } else {
            return defaultValue;
        }
    }

    ValueStore() {
    }
}
