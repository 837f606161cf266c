/*
 * Checked exception with no message or cause; only a no-argument constructor exists.
 */
package com.garsadex.ssl.vpn;

/**
 * vpn异常
 */
public class VpnException extends Exception{

	public VpnException() {
	}
}
