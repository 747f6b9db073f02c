/*
 * Wraps the JDK MessageDigest in one static helper that hides its checked exception.
 */
package net.sourceforge.simcpux;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	// The MD5 of the bytes as lower-case hex.
	public static String getMessageDigest(byte[] buffer) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(buffer)) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
				// exactly two digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Callers get null when no MD5 provider exists.
			return null;
		}
	}
}
