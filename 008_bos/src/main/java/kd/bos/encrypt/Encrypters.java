/*
 * encode and decode both derive the key from encrypt.key on every call, so a changed setting takes
 * effect at once. Values encoded under the old setting then fail to decode. A value carries its
 * own IV in front of the ciphertext, so nothing besides the setting is stored.
 */
package kd.bos.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.util.SystemProperties;

/**
 * 配置中密码等敏感值的加解密。
 * <p>
 * 密钥取自配置项 encrypt.key; 加密结果为 "{aes}" 加 Base64(IV + AES/GCM 密文)。
 * 不带该前缀的值视为明文原样返回; 未配置密钥时 encode 原样返回。
 */
public class Encrypters {

	private static final String PREFIX = "{aes}";
	private static final String KEY_PROPERTY = "encrypt.key";
	private static final int IV_LENGTH = 12;

	public static String encode(String plain) {
		SecretKeySpec key = key();
		if (plain == null || key == null) {
			return plain;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new random 12-byte IV per call, so the same text encodes differently each time;
			// GCM needs a unique IV for each encryption under one key.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// 128 is the authentication tag length in bits; doFinal appends that tag to the
			// ciphertext.
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// Example: a 5-byte text gives 12 IV bytes plus 5 ciphertext bytes plus a 16-byte tag,
			// 33 bytes before Base64.
			ByteBuffer buf = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted);
			return PREFIX + Base64.getEncoder().encodeToString(buf.array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("encode failed", e);
		}
	}

	public static String decode(String value) {
		// Values without the prefix, including null, pass through unchanged, so plaintext settings
		// keep working.
		if (value == null || !value.startsWith(PREFIX)) {
			return value;
		}
		SecretKeySpec key = key();
		if (key == null) {
			// A prefixed value with no key fails instead of passing through, so callers never
			// receive the encoded text as if it were the secret.
			throw new IllegalStateException(KEY_PROPERTY + " is not configured, cannot decode");
		}
		try {
			byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is read from the first 12 bytes. A wrong key or altered data fails the tag
			// check in doFinal. Malformed Base64 fails as IllegalArgumentException; both surface
			// as IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("decode failed", e);
		}
	}

	private static SecretKeySpec key() {
		String secret = SystemProperties.getWithEnv(KEY_PROPERTY);
		if (secret == null || secret.isEmpty()) {
			return null;
		}
		try {
			// The SHA-256 digest is cut to its first 16 bytes, giving a fixed-length AES-128 key
			// whatever the length of the setting.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
