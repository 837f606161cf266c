/*
 * Derives a device identifier and device name and hands them, with stored hardware identifiers, to
 * native code. loadDeviceId reads the stored ANDROID_ID and swaps in its native-encrypted form
 * when that is non-empty. It then takes a lowercase MD5 hex of the result and stores it with a
 * name taken from the Bluetooth adapter, the device model, or a fixed fallback. loadPhoneDeviceId
 * collects the stored IMEI, MAC, ANDROID_ID, current type, hardware id and a base64 model and
 * passes them to storeHardwareId. The static block loads sauth_forward for the native store
 * methods.
 */
package com.garsadex.ssl.vpn.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.auth.AuthNativesManager;
import com.garsadex.bugreport.easyapp.logger.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIDManger {
    private String deviceId = null;
    private String deviceName = null;

    static {
        System.loadLibrary("sauth_forward");
    }
    
    DeviceIDManger() {
	}
    
    public void loadDeviceId(Context context, DeviceIdStorageManager storageManager) {
		deviceId = computeDeviceId(context, storageManager);
		deviceName = getDeviceName();
		storeDeviceId(deviceId, deviceName);
    }
    
    public void loadPhoneDeviceId(Context context, DeviceIdStorageManager storageManager){
    	String imei = storageManager.getStoredValue(DeviceIdType.IMEI_ID);
        String imeiId = "";
        // A null or empty IMEI is sent as an empty string, while mac and android_id are passed
        // exactly as returned.
        if (!TextUtils.isEmpty(imei)) {
            imeiId = imei;
        }
        String mac = storageManager.getStoredValue(DeviceIdType.MAC_ID);
        String android_id = storageManager.getStoredValue(DeviceIdType.ANDROID_ID);
        int currentType = storageManager.getCurrentType();
        String hard_id = storageManager.getHardwareId();
        String model_id = VpnCommonUtils.getDeviceModelBase64(context);		
        storeHardwareId(imeiId, mac, android_id, hard_id, currentType, model_id);
    }
    
    private String computeDeviceId(Context context, DeviceIdStorageManager storageManager){
    	String id = storageManager.getStoredValue(DeviceIdType.ANDROID_ID);
    	String encryptId = AuthNativesManager.getInstance().nEncryptoMobileId(id);
    	// Falls back to the raw id when encryption returns null or empty.
    	id = TextUtils.isEmpty(encryptId) ? id : encryptId;
		return md5Hex(id);
    }
    
    private String toHexString(byte[] bytes) {
      StringBuffer buf = new StringBuffer(bytes.length);
      // Each byte becomes two lowercase hex digits: 0x0A gives "a", padded to "0a". A 16-byte MD5
      // digest therefore gives 32 characters.
      for (int i = 0; i < bytes.length; i++) {
        String str = Integer.toHexString(bytes[i] & 255);
        if (str.length() == 1) {
          buf.append("0");
          buf.append(str);
        }else {
          buf.append(str);
        }
      }
      return String.valueOf(buf);
    }
    
	public  String getDeviceName() {
		String name = null;
	        BluetoothAdapter adapter = null;
	        try{
	        	// getDefaultAdapter returns null on devices without Bluetooth. An exception here
	        	// is logged and treated the same way.
	        	adapter = BluetoothAdapter.getDefaultAdapter();
	        }catch(Exception e){
	        	Log.error("DeviceIDManger", e.getMessage());
	        }
	        if(adapter != null){
	        	name = adapter.getName();
	        }
		
		// The model is used when the adapter is missing or reports a null or empty name.
		if (name == null || name.length() == 0)
		{
			name = Build.MODEL;
		}

		if (name == null || name.length() == 0)
		{
			name = "unknown";
		}
		
		return name;
	}
	private String md5Hex(String val)
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // Uses the default charset. A null val throws NullPointerException, since only
            // NoSuchAlgorithmException is caught.
            md5.update(val.getBytes());

            String md5Hex = toHexString(md5.digest());

            return String.valueOf("" + md5Hex);
        } 
        catch (NoSuchAlgorithmException e) 
        {
            e.printStackTrace();
        }
        
        // Reached only when MD5 is unavailable.
        return null;
    }


	public static final DeviceIDManger getInstance() {
		return DeviceIdManagerHolder.deviceIdManager;
	}
	
	private static native boolean storeDeviceId(String deviceId, String deviceName);
	private static native boolean storeHardwareId(String imei, String mac, String androidId, String hard_id, int current_type, String model_id);
}
