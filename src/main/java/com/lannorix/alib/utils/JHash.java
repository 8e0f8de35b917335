package com.lannorix.alib.utils;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Handles the hashing of data.
 * 
 */
public class JHash {

	/**
	 * Generates an md5 hash from the provided data.
	 * 
	 * @param data
	 *            The data to convert to an MD5 hash.
	 * @return An String object with the MD5 hash, zero-padded to 32 hex
	 *         characters, or null if MD5 is unavailable.
	 */
	public static String genMd5Hash(String data) {
		// Stays null only when the MD5 algorithm is unavailable; the failure is logged rather than
		// thrown.
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(data.getBytes());
			// Signum 1 reads the 16 digest bytes as a non-negative number, so the hex text never
			// carries a minus sign.
			BigInteger bi = new BigInteger(1, hash);
			digest = bi.toString(16);
			// BigInteger drops leading zeros. A digest whose first byte is 0x0f prints as 31
			// characters and is padded back to 32 here.
			while (digest.length() < 32) {
				digest = "0" + digest;
			}
		} catch (NoSuchAlgorithmException nsae) {
			Log.e("MD5", nsae.getLocalizedMessage());
		}
		return digest;
	}
}
