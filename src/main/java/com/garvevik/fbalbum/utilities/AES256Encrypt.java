/*
 * Two independent static helpers: one encrypts bytes with AES under a key hashed from a string,
 * the other turns text into hex.
 */
package com.garvevik.fbalbum.utilities;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES256Encrypt {

	/**
	 * AES with a 256-bit key, the SHA-256 digest of the key string. ECB mode has no random IV, so
	 * the same data and key give the same bytes every time, which the stored device marker needs.
	 */
	public static byte[] encryptByte(byte[] data, String key) throws Exception {
		// The hash is always 32 bytes, so a key string of any length fits AES-256.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return cipher.doFinal(data);
	}

	/**
	 * The string's bytes as lower-case hex digits.
	 */
	public static String toHex(String text) {
		StringBuilder sb = new StringBuilder();
		// The mask keeps every byte in 0 to 255, so each byte gives exactly two digits; for
		// example, "A" gives 41.
		for (byte b : text.getBytes()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
