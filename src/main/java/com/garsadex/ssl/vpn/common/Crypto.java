/*
 * Encrypts and decrypts byte streams with AES in CBC mode, under a key hashed from a password. It
 * also turns bytes into strings through native encode and decode routines keyed by the same
 * password. The constructor derives the key and prepares one encrypting and one decrypting cipher.
 * The stream methods then reuse those ciphers along with one shared 1024-byte buffer. The static
 * block loads sauth_forward, which nEncode and nDecode need before they can be called.
 */
package com.garsadex.ssl.vpn.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    static {
        System.loadLibrary("sauth_forward");
    }
	
	Cipher encryptCipher;
	Cipher decryptCipher;
	private String secret = null;
	
	public Crypto(String password)
	{
		secret = password;
		// MD5 yields 16 bytes, so the key is AES-128.
		SecretKey key = new SecretKeySpec(md5Digest(password), "AES");
		initCiphers(key);
	}

	private void initCiphers(SecretKey encryptKey) {
		
		byte[] initVector = new byte[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
		// Both ciphers use the same key and IV, so output of encryptStream decrypts with
		// decryptStream on an instance built from the same password.
		IvParameterSpec initVectorParameter = new IvParameterSpec(initVector);
		try {
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey, initVectorParameter);
            decryptCipher.init(Cipher.DECRYPT_MODE, encryptKey, initVectorParameter);
		} catch (Exception e) {
			// Failures are only printed, so a cipher field may stay null and the stream methods
			// would then throw.
			e.printStackTrace();
		}
	}
	
	private static byte[] md5Digest(String password)
	{
		byte[] ret = null;
		try {
			byte [] input = password.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			ret = md.digest(input);
		} catch (Exception e) {
		}
		// Null when hashing fails, for example for a null password.
		return ret;
	}

    byte [] buffer = new byte[1024];
    
    public void encryptStream(InputStream in, OutputStream out)
    {    	
    	try {
			CipherOutputStream mos = new CipherOutputStream(out, encryptCipher);
			for(;;)
			{
				int ret = in.read(buffer);
				if(ret < 0)
					break;
				mos.write(buffer, 0, ret);
			}
			// Closing the cipher stream writes the final padded block and also closes out.
			mos.close();
		} catch (IOException e) {
			try {
				// On a read or write error, out is closed and the error is rethrown unchecked.
				out.close();
			} catch (IOException ignored) {
			}
			throw new RuntimeException(e);
		}        
    }
    
    public void decryptStream(InputStream in, OutputStream out)
    {
    	try {
			InputStream mis = new CipherInputStream(in, decryptCipher);
			for(;;)
			{
				int ret = mis.read(buffer);
				if(ret < 0)
					break;
				out.write(buffer, 0, ret);
			}
			// Only out is closed; in is left to the caller.
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
	public String encodeToString(byte[] buf){
		String ret = null;
		if(buf == null)
			return ret;
        try{
        	// new String(buf) decodes the bytes with the platform default charset. Null is
        	// returned on null input or any native failure.
        	ret = nEncode(new String(buf), secret);
        }catch(Exception e){
            e.printStackTrace();
        }
		
		return ret;
	}
	
	public String decodeFromString(byte[] buf){
		String ret = null;
		if(buf == null)
			return ret;
		try {
			// Unlike encodeToString, the input is turned into uppercase hex before it goes to the
			// native routine.
			ret = bytesToHex(buf);
	        if(ret == null){
	        	return ret;
	        }
			ret = nDecode(ret, secret);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String bytesToHex(byte[] buf){
		if(buf == null)
			return null;
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
	    char[] hexChars = new char[buf.length * 2];
	    int v;
	    for ( int j = 0; j < buf.length; j++ ) {
	        // Each byte gives two digits: byte -81 masks to 175, giving 'A' (175>>>4 = 10) and 'F'
	        // (175&15 = 15).
	        v = buf[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static byte[] hexToBytes(String hex){
		int len = hex.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        // Each pair forms one byte: "1F" gives (1<<4)+15 = 31. An even length is expected;
	        // with odd length the last pair reads past the end and throws
	        // StringIndexOutOfBoundsException.
	        data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
	                             + Character.digit(hex.charAt(i+1), 16));
	    }
	    return data;
	}
	
	public native static String nDecode(String input, String key);
	public native static String nEncode(String input, String key);
}
