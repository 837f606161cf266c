/*
 * Returns obj unchanged, or throws NullPointerException with String.valueOf(msg) as its message.
 */
package com.garsadex.ssl.vpn.common;

public class Preconditions {

	public static <T> T checkNotNull(T obj, Object msg) {
		if(obj == null) {
			throw new NullPointerException(String.valueOf(msg));
		}
		return obj;
	}
	
}
