/*
 * Finds the device's Wi-Fi MAC address by trying three sources in turn, returning the first usable
 * one or null when all fail. First it asks WifiManager for the connection info. Next it looks up
 * the hardware address of the network interface named by the wifi.interface property. Last it
 * reads that interface's address file under /sys/class/net.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;

public class MacAddressUtils {
	
	public static String getMacAddress(Context context) {
		String macAddress = null;
		
		// Use Android API first
		Log.info("MacAddressUtils", "trying Android API...");
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wifiMgr != null){
			WifiInfo wifiInfo = null;
			try{
				wifiInfo = wifiMgr.getConnectionInfo();
			}catch(Exception e){
				Log.error("MacAddressUtils", "getMacAddress failed.getConnectionInfo error",e);
			}
			
			if(wifiInfo != null) {
				macAddress = wifiInfo.getMacAddress();
				// Android returns 02:00:00:00:00:00 when the real address is hidden, so that value
				// counts as a failure.
				if(!TextUtils.isEmpty(macAddress) && !"02:00:00:00:00:00".equals(macAddress)) {
					Log.info("MacAddressUtils", "mac address got");
					return macAddress;
				}
			}
		}

		// Falls back to wlan0 when the property is unset. Both later attempts use this name.
		String wifiInterfaceName = SystemProperties.get("wifi.interface", "wlan0");
		Log.info("MacAddressUtils", "wifi.interface=" + wifiInterfaceName);
		
		// Use Java API
		Log.info("MacAddressUtils", "trying Java API...");
		try {
			NetworkInterface interf= NetworkInterface.getByName(wifiInterfaceName);
			if (interf != null) {
				byte[] bmacAddress = interf.getHardwareAddress();
				// A null or empty hardware address formats to null, so the file read is tried
				// next.
				macAddress = formatMacBytes(bmacAddress);
				if(!TextUtils.isEmpty(macAddress)) {
					Log.warn("MacAddressUtils", "mac address got");
					return macAddress;
				}
			}
		} catch (SocketException e) {
			Log.error("MacAddressUtils", "can not get mac address");
		}
		
		BufferedReader reader = null;
		// Use system file directly
		Log.info("MacAddressUtils", "trying Read File...");
		try {
			reader = new BufferedReader(new FileReader("/sys/class/net/" + wifiInterfaceName + "/address"));
			// Only the first line is used, trimmed.
			String macline = reader.readLine();
			if(!TextUtils.isEmpty(macline)){
				Log.info("MacAddressUtils", "mac address got");
				return macline.trim();
			}
		} catch (IOException e) {
			Log.error("MacAddressUtils", "read file failed");
		} finally {
			// Runs whether or not the read succeeded; reader is still null if opening the file
			// failed.
			IoUtils.closeQuietly(reader);
		}
		
		Log.error("MacAddressUtils", "Tried all method, but still can not get a valid mac address");
		return null;
	}
	
	private static String formatMacBytes(byte[] macBytes) {
		if(macBytes == null || macBytes.length == 0) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (byte b : macBytes) {
			// %02x on a byte gives two lowercase digits, with negative bytes shown as their
			// unsigned value: -1 gives "ff".
			sb.append(String.format("%02x:", b));
		}
		
		// Drops the trailing colon: {0x00, 0x1A} gives "00:1a".
		return sb.substring(0, sb.length() - 1);
	}
}
