package com.garsadex.ssl.vpn.common;

public class Preconditions {

	public static Object requireNonNull(Object obj, Object msg) {
		if(obj == null) {
			throw new NullPointerException(String.valueOf(msg));
		}
		return obj;
	}
	
}
