/*
 * Acts as a dynamic proxy handler that hides removable storage from callers. Each call is first
 * forwarded to the wrapped target. Only the array results of getVolumeList and getVolumes are then
 * rebuilt without removable entries. Every other result, and any null, passes through unchanged.
 */
package com.garsadex.ssl.safeapp;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.activityhook.HookInstaller;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeFilter implements InvocationHandler {

	/**
	 * Object that receives every proxied call; it is set once in the constructor.
	 */
	private Object target;

	StorageVolumeFilter(Object target) {
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The real call always runs before any filtering, so only the return value is changed,
		// never the call's side effects.
		Object object = HookInstaller.invokeUnwrapped(target, method, args);
		if (object == null) {
			return null;
		} else if ("getVolumeList".equals(method.getName())) {
			object = filterVolumeList(object);
		} else if ("getVolumes".equals(method.getName())) {
			object = filterVolumes(object);
		}
		return object;
	}

	private Object filterVolumeList(Object object) {

		try {
			int length = Array.getLength(object);
			if (length == 0)// 数组为空时直接返回
			{
				return object;
			}

			List<Object> list = new ArrayList<Object>();
			// StorageVolume is looked up by name and read through reflection, since the array
			// arrives typed only as Object.
			Class<?> clazz = Class.forName("android.os.storage.StorageVolume");
			Method getPath = clazz.getMethod("getPath");
			Method isRemovable = clazz.getMethod("isRemovable");

			getPath.setAccessible(true);
			isRemovable.setAccessible(true);
			for (int i = 0; i < length; i++) {
				Object volume = Array.get(object, i);
				String path = (String) getPath.invoke(volume);

				// A null here would fail the unboxing and land in the catch, which returns the
				// whole array unfiltered.
				boolean isRemove = (Boolean) isRemovable.invoke(volume);
				Log.debug("SecureStorageService", "volume  path:" + path);
				if (!isRemove) {
					list.add(volume);
				} else {
					Log.warn("SecureStorageService", "remove volume! path:" + path);
				}
			}

			// Nothing was removed, so the original array is returned instead of a copy.
			if (list.size() == length) {
				return object;
			}

			// The copy keeps the original component type, so callers casting it to their typed
			// array still succeed; its size matches the list exactly for toArray.
			Object filterObject = Array.newInstance(object.getClass().getComponentType(), list.size());
			list.toArray((Object[]) filterObject);

			return filterObject;

		} catch (Exception e) {
			Log.error("SecureStorageService", "filter storage volume failed!", e);
		}
		return object;
	}

	private Object filterVolumes(Object object) {

		try {
			int length = Array.getLength(object);
			if (length == 0)// 数组为空时直接返回
			{
				return object;
			}

			List<Object> list = new ArrayList<Object>();
			Class<?> clazz = Class.forName("android.os.storage.VolumeInfo");

			Method gettype = clazz.getMethod("getType");
			Method getId = clazz.getMethod("getId");
			Method getPath = clazz.getMethod("getPath");

			gettype.setAccessible(true);
			getId.setAccessible(true);
			getPath.setAccessible(true);

			for (int i = 0; i < length; i++) {
				Object info = Array.get(object, i);
				int type = (Integer) gettype.invoke(info);

				File path = (File) getPath.invoke(info);
				// equalsIgnoreCase treats a null id as not emulated, so a type 2 volume with no id
				// is removed; types other than 0 and 2 are always kept.
				String id = (String) getId.invoke(info);
				// 类型0的卷，以及类型2但id不是emulated的卷，视为可移除
				boolean isRemove = type == 0 || (type == 2 && !"emulated".equalsIgnoreCase(id)) ? true : false;
				Log.debug("SecureStorageService", "volume  path:" + path + " removable:" + isRemove);
				if (!isRemove) {
					list.add(info);
				} else {
					Log.warn("SecureStorageService", "remove volume. path:" + path);
				}
			}

			if (list.size() == length) {
				return object;
			}

			Object filterObject = Array.newInstance(object.getClass().getComponentType(), list.size());
			list.toArray((Object[]) filterObject);

			return filterObject;
		} catch (Exception e) {
			Log.error("SecureStorageService", "filter volume failed!", e);
		}
		return object;
	}

}
