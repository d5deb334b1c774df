/*
 * Encrypts and decrypts strings with AES under a key derived from a passphrase, and converts bytes
 * to and from uppercase hex. The public encrypt derives the key with getRawKey, encrypts the
 * text's platform-default bytes and returns hex. decrypt reverses each step. Both calls derive the
 * same key for the same seed because the salt, iteration count and key length are fixed.
 */
package com.synera.cards.merchant.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
	private static final String HEX = "0123456789ABCDEF";
	
	public static String encrypt(String seed, String cleartext) throws Exception {
	    byte[] rawKey = getRawKey(seed);
	    byte[] result = encrypt(rawKey, cleartext.getBytes());
	    return toHex(result);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
	    byte[] rawKey = getRawKey(seed);
	    byte[] enc = toByte(encrypted);
	    byte[] result = decrypt(rawKey, enc);
	    return new String(result);
	}

	/**
	 * PBKDF2 with HMAC-SHA1, 1000 iterations and a 128-bit output gives a 16-byte key, which is
	 * returned as raw bytes for the AES key spec.
	 */
	private static byte[] getRawKey(String seed) throws Exception {
	    SecureRandom sr = new SecureRandom();
	    String salt = "salt123456789156";
	    
	    // Derive a key from a passphrase:
	    PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), salt.getBytes(), 1000, 128);
	    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
	    byte[] keyBytes = factory.generateSecret(spec).getEncoded();
	    SecretKey key = new SecretKeySpec(keyBytes,"AES");
	    
	    return key.getEncoded();
	}

	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    // Uses the bare "AES" transformation, so the provider's default mode and padding apply;
	    // decrypt uses the same name so that the two sides match.
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	    byte[] encrypted = cipher.doFinal(clear);
	    return encrypted;
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    byte[] decrypted = cipher.doFinal(encrypted);
	    return decrypted;
	}
	
	public static String toHex(String txt) {
	    return toHex(txt.getBytes());
	}
	public static String fromHex(String hex) {
	    return new String(toByte(hex));
	}

	/**
	 * Reads two characters at a time, so with an odd length the last character is dropped. For
	 * example, "0A1F" gives {10, 31}, and "FF" gives 255, which byteValue turns into -1; a non-hex
	 * pair throws NumberFormatException.
	 */
	public static byte[] toByte(String hexString) {
	    int len = hexString.length()/2;
	    byte[] result = new byte[len];
	    for (int i = 0; i < len; i++)
	        result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
	    return result;
	}

	/**
	 * A null array gives an empty string; otherwise each byte adds exactly two characters.
	 */
	public static String toHex(byte[] buf) {
	    if (buf == null)
	        return "";
	    StringBuffer result = new StringBuffer(2*buf.length);
	    for (int i = 0; i < buf.length; i++) {
	        appendHex(result, buf[i]);
	    }
	    return result.toString();
	}
	
	private static void appendHex(StringBuffer sb, byte b) {
	    // The & 0x0f mask undoes the sign extension of >> on negative bytes: -1 becomes "FF" and
	    // 10 becomes "0A".
	    sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}

}
