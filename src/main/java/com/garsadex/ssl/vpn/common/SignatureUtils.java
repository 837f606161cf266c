/*
 * Identifies the app's signing key as uppercase hex of the encoded public key from the first
 * signing certificate. The certificates come from setSignatures when set, otherwise from
 * PackageManager. getSignatureMd5 hashes that hex string with MD5 and keeps the first 16 hex
 * characters, which is 8 bytes of the digest.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureUtils
{
	private static Signature[] signatures;
	
	public static void setSignatures(Signature[] signs) {
		signatures = signs;
	}

	private static String toHexString(byte[] b) 
	{
		char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'A', 'B', 'C', 'D', 'E', 'F' };
		int length = b.length;
		StringBuilder sb = new StringBuilder(length * 2);
		
		for (int i = 0; i < length; i++) 
		{
			// High nibble first: byte 0x3C gives '3' then 'C'.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		
		return sb.toString();
    }
	
	public static String getSignatureKeyHash(Context c) {
		String keyHash = "";
		try {
			Signature[] sigs = signatures;
			// Signatures set through setSignatures take priority over those read from the package.
			if (sigs == null) {
				PackageInfo packInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
				sigs = packInfo.signatures;
			}
			// Only the first signature counts. An empty array throws here, and the catch below
			// turns that into "".
			Signature sig = sigs[0];
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream pbackByteArrayInputStream = new ByteArrayInputStream(sig.toByteArray());
			X509Certificate cert = (X509Certificate) cf.generateCertificate(pbackByteArrayInputStream);
			PublicKey key = cert.getPublicKey();
			byte[] publicKey = key.getEncoded();
			keyHash = toHexString(publicKey);
		} catch (Exception e) {
			// Any failure leaves keyHash as "".
			e.printStackTrace();
		}
		return keyHash;
	}
	
	public static String getSignatureMd5(Context c){
		String md5 = "";
		try {
			String keyHash = getSignatureKeyHash(c);
			MessageDigest md = null;
			md = MessageDigest.getInstance("MD5");
			md.update(keyHash.getBytes());
			// Keeps 16 of the 32 hex characters.
			md5 = toHexString(md.digest()).substring(0, 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5;
	}
}
