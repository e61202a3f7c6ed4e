/*
 * Turns the ciphertext that a login or config form sent back into plain text through
 * PublicKeyHandler. Every failure of that step, whether the private key is missing or the cipher
 * is bad, surfaces as one IllegalArgumentException that carries the cause.
 */
package kd.bos.eye.util;

import kd.bos.eye.api.login.PublicKeyHandler;

/**
 * Decrypts what the browser encrypted with the public key it fetched from /eye/getPublicKey?key=...
 */
public class MonitorLoginUtils {

	/**
	 * @param key the key the public key was fetched for (the user name at login, "DBConfig" ...)
	 * @throws IllegalArgumentException when there is no private key for it or the text is not its cipher
	 */
	public static String getDecryptPassword(String key, String encrypted) {
		try {
			return PublicKeyHandler.decrypt(key, encrypted);
		} catch (Exception e) {
			throw new IllegalArgumentException("decrypt password failed: " + e.getMessage(), e);
		}
	}
}
