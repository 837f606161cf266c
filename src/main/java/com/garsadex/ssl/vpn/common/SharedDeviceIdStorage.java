package com.garsadex.ssl.vpn.common;

import android.content.Context;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Device identifiers shared by the secure apps of this device, kept in a file of the shared
 * .easyapp_directory on external storage. start() reads the file, stop() writes back what changed.
 */
public class SharedDeviceIdStorage implements DeviceAuthenticator {

	private static final String TAG = "SharedDeviceIdStorage";
	private static final String FILE_NAME = "shared_device_id.properties";

	private final File file;
	private final Properties values = new Properties();
	private boolean dirty;
	private AuthenticatorListener listener;

	private SharedDeviceIdStorage(File file) {
		this.file = file;
	}

	/**
	 * @return the storage, or null when its folder cannot be made
	 */
	public static SharedDeviceIdStorage create(Context context) {
		File dir = VersionUtils.getSdcardDir();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.error(TAG, "can not create " + dir);
			return null;
		}
		SharedDeviceIdStorage storage = new SharedDeviceIdStorage(new File(dir, FILE_NAME));
		storage.load();
		return storage;
	}

	@Override
	public synchronized void start() {
		load();
	}

	@Override
	public synchronized void stop() {
		if (!dirty) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			values.store(out, null);
			dirty = false;
		} catch (IOException e) {
			Log.error(TAG, "save " + file + " failed", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	@Override
	public synchronized void setListener(AuthenticatorListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized String getDeviceId(DeviceIdType idtype) {
		return values.getProperty(idtype.name());
	}

	@Override
	public synchronized void setDeviceId(DeviceIdType idtype, String id) {
		if (id == null) {
			return;
		}
		values.setProperty(idtype.name(), id);
		dirty = true;
	}

	private void load() {
		if (dirty || !file.isFile()) {
			return;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			values.clear();
			values.load(in);
		} catch (IOException e) {
			Log.error(TAG, "load " + file + " failed", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
