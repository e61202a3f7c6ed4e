/*
 * Reads the test database settings, preferring a system property to an environment variable, and
 * builds account-directory instance entries from the URL.
 */
package kd.bos.db;

import java.net.URI;

/**
 * The PostgreSQL of the tests: KSQL_PG_URL, KSQL_PG_USER and KSQL_PG_PASSWORD (system property or
 * environment).
 */
public final class PgTestSettings {

	private PgTestSettings() {
	}

	public static String setting(String name) {
		String v = System.getProperty(name);
		return v != null ? v : System.getenv(name);
	}

	/**
	 * An mc.dbinstances entry of the route on that database (host null: the URL's), with the JSON
	 * members in extra (",\"readOnly\":true" …).
	 */
	public static String instance(String route, String host, String extra) {
		URI u = URI.create(setting("KSQL_PG_URL").substring(5));
		return "{\"routeKey\":\"" + route + "\",\"dbtype\":\"1\",\"dbip\":\"" + (host == null ? u.getHost() : host)
				+ "\",\"dbport\":\"" + u.getPort() + "\",\"dbInsatnce\":\"" + u.getPath().substring(1) + "\",\"dbuser\":\""
				+ setting("KSQL_PG_USER") + "\",\"dbpassword\":\"" + setting("KSQL_PG_PASSWORD") + "\"" + extra + "}";
	}
}
