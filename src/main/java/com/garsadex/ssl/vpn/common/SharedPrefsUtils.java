/*
 * Wraps one private SharedPreferences file, named from the package name, behind static put, get
 * and contains methods. Every method holds the same lock. init must run before the others, because
 * prefs is null until then and any call would throw.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {
	private static Context context = null;
	private static SharedPreferences prefs;
	private static String prefsName;
	private static Object lock = new Object();
	
	public static void init(Context appContext){
		synchronized(lock){
			context = appContext;
			prefsName = context.getPackageName()+"_garsadex_preferences";
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
	}

	public static void put(String key, Object object) {
		synchronized(lock){
			// The typed setter is chosen by the value's runtime type. Other types are stored as
			// their toString text, and a null value throws NullPointerException.
			SharedPreferences.Editor editor = prefs.edit();

			if (object instanceof String)
				editor.putString(key, (String) object);
			else if (object instanceof Integer)
				editor.putInt(key, ((Integer) object).intValue());
			else if (object instanceof Float)
				editor.putFloat(key, ((Float) object).floatValue());
			else if (object instanceof Long)
				editor.putLong(key, ((Long) object).longValue());
			else if (object instanceof Boolean)
				editor.putBoolean(key, ((Boolean) object).booleanValue());
			else {
				editor.putString(key, object.toString());
			}
			// commit writes synchronously; its result is ignored.
			editor.commit();
		}
    }

    public static Object get(final String key, Object defaultObject) {
    	synchronized(lock){
    		// The getter is chosen by the default's type: get("k", 0) reads an int and returns an
    		// Integer. A value stored under a different type makes SharedPreferences throw
    		// ClassCastException.
    		if (defaultObject instanceof String) {
    			return prefs.getString(key, (String) defaultObject);
    		} else if (defaultObject instanceof Integer) {
    			return Integer.valueOf(prefs.getInt(key,
    					((Integer) defaultObject).intValue()));
    		} else if (defaultObject instanceof Boolean) {
    			return Boolean.valueOf(prefs.getBoolean(key,
    					((Boolean) defaultObject).booleanValue()));
    		} else if (defaultObject instanceof Float) {
    			return Float.valueOf(prefs.getFloat(key,
    					((Float) defaultObject).floatValue()));
    		} else if (defaultObject instanceof Long) {
    			return Long.valueOf(prefs.getLong(key,
    					((Long) defaultObject).longValue()));
    		} else {
    			// A null default, or one of another type, returns null without reading.
    			return null;
    		}
    	}
    }
    
    public static boolean contains(String key){
    	synchronized(lock){
    		return prefs.contains(key);
    	}
    }
}
