/*
 * Hashes console user passwords for storage and checks a typed password against a stored hash.
 * createDbPassword draws a fresh 16-byte salt and packs the iteration count, salt and hash into
 * one string. verifyDbPassword splits that string, rehashes with the stored salt and count, and
 * compares. Both go through the private hash method, so its algorithm and key length must stay
 * fixed for old records to keep verifying.
 */
package kd.bos.eye.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kd.bos.eye.config.EyeConfigKeys;

/**
 * Stored user passwords: PBKDF2WithHmacSHA256 with a random salt, kept as
 * "PBKDF2$&lt;iterations&gt;$&lt;salt&gt;$&lt;hash&gt;" (Base64). The iterations come from
 * monitor.pbkdf2.iterations (10000).
 */
public class PBKDF2Util {

	private static final String PREFIX = "PBKDF2$";
	private static final String NEW_USER_SUFFIX = "_NEW";
	private static final int KEY_BITS = 256;

	public static String createDbPassword(String password) {
		// The count is read on every call, so a changed setting affects only new hashes; older
		// records still verify because each one stores its own count.
		int iterations = Integer.getInteger(EyeConfigKeys.PBKDF2_ITERATIONS_TIME, 10000);
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		Base64.Encoder b64 = Base64.getEncoder();
		return PREFIX + iterations + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(hash(password, salt, iterations));
	}

	public static boolean isEncryptByPbkdf2(String dbPassword) {
		return dbPassword != null && dbPassword.startsWith(PREFIX);
	}

	/**
	 * Whether dbPassword (a trailing "_NEW" of a user who has not changed the first password aside)
	 * is the hash of password.
	 */
	public static boolean verifyDbPassword(String password, String dbPassword) {
		if (password == null || !isEncryptByPbkdf2(dbPassword)) {
			return false;
		}
		String stored = dbPassword.endsWith(NEW_USER_SUFFIX) ? dbPassword.substring(0, dbPassword.length() - NEW_USER_SUFFIX.length()) : dbPassword;
		String[] parts = stored.split("\\$");
		// Splitting on $ gives the prefix, iterations, salt and hash; any other number of parts is
		// a malformed record and yields false instead of throwing.
		if (parts.length != 4) {
			return false;
		}
		try {
			byte[] salt = Base64.getDecoder().decode(parts[2]);
			byte[] expected = Base64.getDecoder().decode(parts[3]);
			// isEqual takes time that does not depend on where the bytes differ. A non-numeric
			// count or bad Base64 throws IllegalArgumentException, which is caught below.
			return MessageDigest.isEqual(expected, hash(password, salt, Integer.parseInt(parts[1])));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static byte[] hash(String password, byte[] salt, int iterations) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
