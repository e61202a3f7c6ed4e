/*
 * Exercises the server side of auth: the filter chain run by AuthServiceFactory.doAuth, the
 * TianShu account check in JWTAuthorizationServiceImpl, and which Filter extensions
 * SdkExtensionFactory activates for given settings. Tokens come from JWTUtils with a key, lifetime
 * and claims chosen per case. Every test starts with auth enabled, the SIMPLE key "secret" and
 * crm.usertokenauthtype set to "default". Every property in KEYS is cleared after each test, so
 * one case's switches do not carry into the next.
 */
package kd.bos.mservice.auth;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.api.Filter;
import kd.bos.mservice.auth.authorization.JWTAuthorizationServiceImpl;
import kd.bos.mservice.auth.context.JWTAuthContext;
import kd.bos.mservice.auth.exception.AuthErrorCode;
import kd.bos.mservice.auth.exception.AuthException;
import kd.bos.mservice.auth.intercept.AuthServiceFactory;
import kd.bos.mservice.auth.intercept.CommonFilter;
import kd.bos.mservice.auth.util.JWTUtils;
import kd.bos.mservice.sdk.extension.SdkExtensionFactory;

class AuthorizationTest {

	private static final String[] KEYS = { "mservice.auth.enable", "mservice.auth.check.filter.enable",
			"mservice.auth.context.filter.enable", "mservice.auth.match.filter.enable",
			"mservice.auth.sign.simple.key", "crm.usertokenauthtype", "isTianshu", "mc.accounts" };

	@BeforeEach
	void setUp() {
		System.setProperty("mservice.auth.enable", "true");
		System.setProperty("mservice.auth.sign.simple.key", "secret");
		System.setProperty("crm.usertokenauthtype", "default");
	}

	@AfterEach
	void clear() {
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	/** A caller's token passes the server's filter chain; forged, expired and unverifiable ones are refused. */
	@Test
	void filterChainChecksCallerToken() {
		System.setProperty("mservice.auth.check.filter.enable", "true");
		// A context built by the factory for app crm carries a token signed with the shared key,
		// and the check filter accepts it.
		AuthContext ac = AuthServiceFactory.createAuthContext("t1", "a1", "u1", "crm", "userToken");
		assertDoesNotThrow(() -> AuthServiceFactory.doAuth(ac));

		// Each refused case changes one thing: the wrong key, a lifetime of -60 seconds so the
		// token is already expired, or app erp. All three give UNAUTHORIZED.
		assertRefused(token(JWTUtils.generateJWT(claims("crm"), "forged", 60)), AuthErrorCode.UNAUTHORIZED);
		assertRefused(token(JWTUtils.generateJWT(claims("crm"), "secret", -60)), AuthErrorCode.UNAUTHORIZED);
		// No user-token verifier is registered for app "erp".
		assertRefused(token(JWTUtils.generateJWT(claims("erp"), "secret", 60)), AuthErrorCode.UNAUTHORIZED);
		// A null context and an auth type other than JWT are both refused as DATA_INVALID, not
		// UNAUTHORIZED.
		assertRefused(null, AuthErrorCode.DATA_INVALID);
		JWTAuthContext unknownType = token("x");
		unknownType.setAuthType("OAUTH");
		assertRefused(unknownType, AuthErrorCode.DATA_INVALID);
	}

	/** On a TianShu service the token's account must belong to its tenant. */
	@Test
	void tianShuChecksAccount() {
		System.setProperty("isTianshu", "true");
		System.setProperty("mc.accounts", "t1:a1");
		JWTAuthorizationServiceImpl service = new JWTAuthorizationServiceImpl();
		// claims(null) leaves out sourceAppNumber. mc.accounts "t1:a1" pairs tenant t1 with
		// account a1, so account a1 passes and a2 is refused with UNAUTHORIZED.
		Map<String, String> claims = claims(null);
		claims.put("tenantId", "t1");
		claims.put("accountId", "a1");
		assertTrue(service.authorize(token(JWTUtils.generateJWT(claims, "secret", 60))));
		claims.put("accountId", "a2");
		AuthException e = assertThrows(AuthException.class,
				() -> service.authorize(token(JWTUtils.generateJWT(claims, "secret", 60))));
		assertSame(AuthErrorCode.UNAUTHORIZED, e.getErrorCode());
	}

	/** Filters run by order when every placeholder of their @Activate reads true; parameters come first. */
	@Test
	void filtersActivatedBySetting() {
		// With none of the three filter switches set, no Filter is active.
		assertEquals(List.of(), activeFilters(null));
		System.setProperty("mservice.auth.check.filter.enable", "true");
		System.setProperty("mservice.auth.context.filter.enable", "true");
		System.setProperty("mservice.auth.match.filter.enable", "true");
		assertEquals(List.of("AuthCheckFilterImpl", "ContextFilterImpl", "UrlMatcherFilterImpl"), activeFilters(null));
		// A value in the parameter map wins over the system property, so the check filter is off
		// for this call only while the other two stay active.
		assertEquals(List.of("ContextFilterImpl", "UrlMatcherFilterImpl"),
				activeFilters(Collections.singletonMap("mservice.auth.check.filter.enable", "false")));
		// Clearing mservice.auth.enable turns all three off, so each filter's activation also
		// depends on that switch.
		System.clearProperty("mservice.auth.enable");
		assertEquals(List.of(), activeFilters(null));

		// Without the check filter a forged token is not looked at.
		System.setProperty("mservice.auth.enable", "true");
		System.clearProperty("mservice.auth.check.filter.enable");
		// With the check filter off, a chain built with null arguments passes even a token that is
		// not a JWT.
		assertDoesNotThrow(() -> CommonFilter.buildFilterChain(null, null).doFilter(token("forged")));
	}

	private static List<String> activeFilters(Map<String, String> parameter) {
		// Maps the active filters to simple class names, so both the set and the order can be
		// compared as strings.
		return SdkExtensionFactory.getExtensionFacotry(Filter.class).getActivateExtension(parameter, null).stream()
				.map(f -> f.getClass().getSimpleName()).collect(Collectors.toList());
	}

	private static void assertRefused(AuthContext ac, AuthErrorCode code) {
		// Both the exception type and the identity of its error code must match.
		AuthException e = assertThrows(AuthException.class, () -> AuthServiceFactory.doAuth(ac));
		assertSame(code, e.getErrorCode());
	}

	/**
	 * Wraps a raw token string, or null, in a fresh JWTAuthContext without checking it.
	 */
	private static JWTAuthContext token(String jwt) {
		JWTAuthContext ac = JWTAuthContext.create();
		ac.setJwtToken(jwt);
		return ac;
	}

	/**
	 * userId and userAuthToken are always set; sourceAppNumber is set only when an app is given.
	 */
	private static Map<String, String> claims(String appNumber) {
		Map<String, String> claims = new HashMap<>();
		claims.put("userId", "u1");
		claims.put("userAuthToken", "userToken");
		if (appNumber != null) {
			claims.put("sourceAppNumber", appNumber);
		}
		return claims;
	}
}
