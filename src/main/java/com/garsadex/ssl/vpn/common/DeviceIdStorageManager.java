/*
 * Keeps an in-memory cache with one device identifier per DeviceIdType, backed by two
 * DeviceAuthenticator stores, one private and one shared. init must run once before anything else:
 * it fills the cache through reloadAll and then registers for change notifications, after which a
 * change in either store reloads everything. Each identifier is looked up in the private store
 * first, then the shared store, then the system source. Whatever is found is copied into the store
 * that lacked it. syncLocalHardId lets configuration override both the current type and a stored
 * value.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.HashMap;
import java.util.Map;

public class DeviceIdStorageManager implements AuthenticatorListener {
    private Context context;
    private DeviceAuthenticator privateStorage;
    private DeviceAuthenticator sharedStorage;
    /**
     * Cache keyed by DeviceIdType. A value is null when no source produced an identifier.
     */
    private final Map hardIdCache = new HashMap();

    DeviceIdStorageManager() {
    }

    public static DeviceIdStorageManager getInstance() {
        return DeviceIdStorageManagerHolder.instance;
    }

    public synchronized void init(Context context, DeviceAuthenticator privateStorage, DeviceAuthenticator sharedStorage) {
        // Only the first successful init takes effect; later calls return at once, even with null
        // arguments.
        if (this.context != null) {
            return;
        }
        if (context != null && privateStorage != null && sharedStorage != null) {
            this.context = context;
            this.privateStorage = privateStorage;
            this.sharedStorage = sharedStorage;
            // The cache is filled before either listener is registered.
            this.reloadAll();
            this.privateStorage.setListener(this);
            this.sharedStorage.setListener(this);
        }
        else {
            throw new IllegalArgumentException("context, privateStorage and sharedStorage cannot be null");
        }
    }

    public synchronized boolean isInitialized() {
        return context == null ? false : true;
    }

    @Override
    public synchronized void onAuthenticatorChanged(DeviceAuthenticator ignored) {
        if (!isInitialized()) {
            return;
        }
        Log.info("DeviceIdStorageManager", "onContentChanged, re-sync");
        this.reloadAll();
    }

    public synchronized String getStoredValue(DeviceIdType type) {
        return (String) hardIdCache.get(type);
    }

    /**
     * The identifier of the type CURRENT_TYPE names (by DeviceIdType ordinal), or null when no
     * valid type is set.
     */
    public synchronized String getHardwareId() {
        int current = getCurrentType();
        DeviceIdType[] types = DeviceIdType.values();
        if (current < 0 || current >= types.length || types[current] == DeviceIdType.CURRENT_TYPE) {
            return null;
        }
        return getStoredValue(types[current]);
    }

    /**
     * Returns -1 when CURRENT_TYPE is missing, empty or not a valid integer.
     */
    public synchronized int getCurrentType() {
        int result = -1;
        String typeStr = this.getStoredValue(DeviceIdType.CURRENT_TYPE);
        if (!TextUtils.isEmpty(typeStr)) {
            try {
                result = Integer.parseInt(typeStr);
            }
            catch (NumberFormatException exception) {
                Log.error("DeviceIdStorageManager", "initHardwareId CURRENT_TYPE parseInt failed!");
            }
        }
        return result;
    }

    private void reloadAll() {
        try {
            // Both stores stay open for the whole loop and are closed in the finally block in
            // reverse order, even when resolveHardId throws for an unhandled type.
            this.privateStorage.start();
            this.sharedStorage.start();
            DeviceIdType[] availableType = DeviceIdType.values();
            DeviceIdType[] types = availableType;
            int length = availableType.length;

            for (int i = 0; i < length; ++i) {
                DeviceIdType type = types[i];
                String hardwareId = this.resolveHardId(type);
                this.hardIdCache.put(type, hardwareId);
            }
        } finally {
            this.sharedStorage.stop();
            this.privateStorage.stop();
        }
    }

    /**
     * Example: an IMEI found only in the shared store is copied into the private store and
     * returned. If neither store has it, getImei is asked, and a non-empty answer is written to
     * both stores.
     */
    private String resolveHardId(DeviceIdType type) {
        String hardwareId = this.privateStorage.getDeviceId(type);
        if (!TextUtils.isEmpty(hardwareId)) {
            // ANDROID_ID and CURRENT_TYPE found in the private store are not pushed to the shared
            // store, although a freshly read ANDROID_ID is written to both stores further down.
            if (type != DeviceIdType.ANDROID_ID && type != DeviceIdType.CURRENT_TYPE) {
                this.sharedStorage.setDeviceId(type, hardwareId);
            }

            return hardwareId;
        } else {
            hardwareId = this.sharedStorage.getDeviceId(type);
            if (!TextUtils.isEmpty(hardwareId)) {
                this.privateStorage.setDeviceId(type, hardwareId);
                return hardwareId;
            } else {
                switch (type) {
                case ANDROID_ID:
                    hardwareId = getAndroidId();
                    break;
                case IMEI_ID:
                    hardwareId = getImei();
                    break;
                case MAC_ID:
                    hardwareId = getMacAddress();
                    break;
                // CURRENT_TYPE has no system source, so it stays null unless a store or
                // syncLocalHardId provides it.
                case CURRENT_TYPE:
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled type: " + type);
                }

                if (!TextUtils.isEmpty(hardwareId)) {
                    this.sharedStorage.setDeviceId(type, hardwareId);
                    this.privateStorage.setDeviceId(type, hardwareId);
                    return hardwareId;
                } else {
                    return null;
                }
            }
        }
    }

    public String getAndroidId() {
        return Settings.Secure.getString(this.context.getContentResolver(), "android_id");
    }

    /**
     * Any exception is logged and gives null, which leaves IMEI_ID unresolved.
     */
    private String getImei() {
        TelephonyManager telephonyManager = null;
        String imei = null;

        try {
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            Log.error("DeviceIdStorageManager", "getDeviceId failed", e);
        }

        return imei;
    }

    private String getMacAddress() {
        String macAddr = MacAddressUtils.getMacAddress(this.context);
        // Never returns an empty value, so MAC_ID always resolves and is written to both stores
        // when neither store has it.
        return TextUtils.isEmpty(macAddr) ? "00-00-00-00-00-00" : macAddr;
    }

    /**
     * configType is matched against DeviceIdType ordinals, so its meaning depends on the order in
     * which the enum constants are declared.
     */
    public synchronized void syncLocalHardId(int configType, String hardId) {
        DeviceIdType type = null;
        DeviceIdType[] allTypes = DeviceIdType.values();

        for(DeviceIdType ty : allTypes) {
            if (ty.ordinal() == configType) {
                type = ty;
            }
        }

        if (type != null) {
            // The type is recorded as CURRENT_TYPE in the private store and in the cache whenever
            // it differs from the cached value.
            if (this.getCurrentType() != configType) {
                this.privateStorage.setDeviceId(DeviceIdType.CURRENT_TYPE, String.valueOf(configType));
                this.hardIdCache.put(DeviceIdType.CURRENT_TYPE, String.valueOf(configType));
                Log.info("DeviceIdStorageManager", "sync local CURRENT_TYPE[%d]", new Object[]{configType});
            }

            // Stores are written only when hardId is non-empty and differs from the private
            // store's value. IMEI_ID and MAC_ID go to both stores; ANDROID_ID goes to the private
            // store only.
            if (!TextUtils.isEmpty(hardId) && !hardId.equals(this.privateStorage.getDeviceId(type))) {
                switch (type) {
                case ANDROID_ID:
                    this.privateStorage.setDeviceId(type, hardId);
                    break;
                case IMEI_ID:
                case MAC_ID:
                    this.sharedStorage.setDeviceId(type, hardId);
                    this.privateStorage.setDeviceId(type, hardId);
                    this.sharedStorage.stop();
                    break;
                // Syncing CURRENT_TYPE here writes nothing to the stores, but the cache below is
                // still updated.
                case CURRENT_TYPE:
                default:
                    break;
                }

                // The cache is updated for every accepted type, so getStoredValue returns the
                // synced value at once.
                this.hardIdCache.put(type, hardId);
                Log.info("DeviceIdStorageManager", "syncLocalHardId finished!");
            } else {
                Log.info("DeviceIdStorageManager", "don't need syncLocalHardId");
            }
        } else {
            Log.error("DeviceIdStorageManager", "syncLocalHardId failed,there is no matching type!");
        }
    }
}
