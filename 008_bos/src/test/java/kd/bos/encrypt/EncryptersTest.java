/*
 * Checks Encrypters against the encrypt.key system property. With no key, values stay plain. With
 * a key, values get an "{aes}" prefix and decode only under that same key. Text without the prefix
 * decodes as itself.
 */
package kd.bos.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncryptersTest {

	@Test
	void encodedValuesDecodeOnlyWithTheirKeyAndPlainValuesPassThrough() {
		assertEquals("secret", Encrypters.encode("secret"), "without a key values stay plain");
		System.setProperty("encrypt.key", "k1");
		try {
			String encoded = Encrypters.encode("secret");
			assertTrue(encoded.startsWith("{aes}"));
			assertNotEquals(encoded, Encrypters.encode("secret"), "a fresh IV each time");
			assertEquals("secret", Encrypters.decode(encoded));
			assertEquals("plain", Encrypters.decode("plain"));
			System.setProperty("encrypt.key", "k2");
			// A different key, and then no key at all, both throw IllegalStateException instead of
			// returning text.
			assertThrows(IllegalStateException.class, () -> Encrypters.decode(encoded));
			System.clearProperty("encrypt.key");
			assertThrows(IllegalStateException.class, () -> Encrypters.decode(encoded));
		} finally {
			// Cleared again in finally so that a failed assertion cannot leave a key set for other
			// tests.
			System.clearProperty("encrypt.key");
		}
	}
}
