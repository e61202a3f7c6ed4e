/*
 * Covers the caller side of auth. AuthServiceFactory.createAuthContext builds, caches and renews
 * JWT contexts from system properties, and JWTUtils makes and checks HMAC tokens with a shared key
 * and RSA tokens with a key pair. The lifetime and renew settings come from properties, so the
 * test sets them part-way through, and the @AfterEach clears the four properties it touches.
 */
package kd.bos.mservice.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.exceptions.JWTVerificationException;

import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.context.JWTAuthContext;
import kd.bos.mservice.auth.exception.AuthErrorCode;
import kd.bos.mservice.auth.exception.AuthException;
import kd.bos.mservice.auth.intercept.AuthServiceFactory;
import kd.bos.mservice.auth.util.JWTUtils;

class AuthenticationTest {

	@AfterEach
	void clear() {
		for (String key : new String[] { "mservice.auth.enable", "mservice.auth.sign.simple.key",
				"mservice.auth.jwt.expire.seconds", "mservice.auth.valid.expire.seconds" }) {
			System.clearProperty(key);
		}
	}

	/** Caller JWTs signed with the SIMPLE key: created only when enabled, cached, renewed when due. */
	@Test
	void createAndRenewAuthContext() {
		// Before auth is enabled, no context is made at all.
		assertNull(AuthServiceFactory.createAuthContext("t1", "a1", "u1"));
		System.setProperty("mservice.auth.enable", "true");
		System.setProperty("mservice.auth.sign.simple.key", "secret");

		JWTAuthContext ac = (JWTAuthContext) AuthServiceFactory.createAuthContext("t1", "a1", "u1");
		assertEquals("JWT", ac.getAuthType());
		Map<String, String> claims = JWTUtils.verifyJWT("secret", ac.getJwtToken());
		assertEquals("a1", claims.get("accountId"));
		assertEquals("t1", claims.get("tenantId"));
		// The same tenant, account and user get back the very same cached instance.
		assertSame(ac, AuthServiceFactory.createAuthContext("t1", "a1", "u1"));
		// another tenant with the same account and user gets a token of its own
		JWTAuthContext other = (JWTAuthContext) AuthServiceFactory.createAuthContext("t2", "a1", "u1");
		assertEquals("t2", JWTUtils.verifyJWT("secret", other.getJwtToken()).get("tenantId"));

		// A token whose remaining life is below the renew threshold is replaced.
		System.setProperty("mservice.auth.jwt.expire.seconds", "1");
		System.setProperty("mservice.auth.valid.expire.seconds", "0");
		AuthContext old = AuthServiceFactory.createAuthContext("t1", "a2", "u1");
		sleep(5);
		JWTAuthContext renewed = (JWTAuthContext) AuthServiceFactory.createAuthContext("t1", "a2", "u1");
		assertNotEquals(((JWTAuthContext) old).getJwtToken(), renewed.getJwtToken());

		// Without a sign key no token can be made.
		System.clearProperty("mservice.auth.sign.simple.key");
		// Account a3 is new, so no cached context can answer and a token has to be generated,
		// which fails with GENERATE_ERROR when there is no key.
		AuthException e = assertThrows(AuthException.class, () -> AuthServiceFactory.createAuthContext("t1", "a3", "u1"));
		assertSame(AuthErrorCode.GENERATE_ERROR, e.getErrorCode());
	}

	/** A fresh token is valid whatever the machine's zone; expired and forged tokens are refused. */
	@Test
	void hmacTokenExpiryAndForgery() {
		// The default zone is JVM-wide, so it is saved and restored in finally to keep other tests
		// off UTC.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			String jwt = JWTUtils.generateJWT(params(), "secret", 7200);
			assertEquals("u1", JWTUtils.verifyJWT("secret", jwt).get("userId"));
			// For a 7200-second token, the remaining life must be above 7,190,000 ms and at most
			// 7,200,000 ms, which allows for the time spent since generation.
			long left = JWTUtils.getExpireTime(jwt) - System.currentTimeMillis();
			assertTrue(left > 7190_000 && left <= 7200_000, "left " + left);

			// A wrong key and a negative lifetime both fail with the auth0 library's
			// JWTVerificationException, not AuthException.
			assertThrows(JWTVerificationException.class, () -> JWTUtils.verifyJWT("other", jwt));
			String expired = JWTUtils.generateJWT(params(), "secret", -60);
			assertThrows(JWTVerificationException.class, () -> JWTUtils.verifyJWT("secret", expired));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** RSA512: signed with the private key, checked with the public key; another key pair is refused. */
	@Test
	void rsaToken() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The second pair comes from the same generator but has an unrelated public key, so
		// verification with it must fail.
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		String jwt = JWTUtils.generateRSAJWT(params(), pair.getPrivate(), 60);
		assertEquals("u1", JWTUtils.verifyJWTByPublicKey(pair.getPublic(), jwt).get("userId"));
		KeyPair other = generator.generateKeyPair();
		assertThrows(JWTVerificationException.class, () -> JWTUtils.verifyJWTByPublicKey(other.getPublic(), jwt));
	}

	private static Map<String, String> params() {
		Map<String, String> params = new HashMap<>();
		params.put("userId", "u1");
		return params;
	}

	/**
	 * When the sleep is interrupted, the interrupt flag is restored rather than dropped.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
