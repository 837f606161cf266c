package com.garsadex.sso;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 用户在登录界面自己输入的内容，按控件保存，下次自动填充时使用。
 * 网页中输入的内容先暂存，离开界面时再提交。
 */
public class CustomValue {

    private final HashMap values = new HashMap();
    private final HashMap webValues = new HashMap();
    private SharedPreferences prefs;

    public static CustomValue getInstance() {
        return SsoValueHolder.sharedValue;
    }

    public synchronized void load(Context context) {
        prefs = context.getSharedPreferences("sso_custom_value", Context.MODE_PRIVATE);
        values.clear();
        values.putAll(prefs.getAll());
    }

    public synchronized void save() {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().clear();
        Iterator iter = values.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            editor.putString((String) entry.getKey(), (String) entry.getValue());
        }
        editor.apply();
    }

    public synchronized String getValue(String key) {
        Object value = webValues.get(key);
        if (value == null) {
            value = values.get(key);
        }
        return value instanceof String ? (String) value : null;
    }

    public synchronized void putValue(String key, String value) {
        values.put(key, value);
    }

    public synchronized void putWebValue(String key, String value) {
        webValues.put(key, value);
    }

    public synchronized boolean hasWebValues() {
        return !webValues.isEmpty();
    }

    public synchronized void commitWebValues() {
        values.putAll(webValues);
        webValues.clear();
    }
}
