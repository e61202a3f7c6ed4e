/*
 * Splits a Redis URL into a RedisInfo in a fixed order. Settings after the first '?' are cut off
 * first, then the password after the first '/', and what is left is split into servers. A blank
 * URL, a server without a port, a port that is not a number, or no server at all throws
 * KDException with jedisInvalidURIException, so no partly filled RedisInfo is ever returned.
 */
package kd.bos.redis.pool.builder;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.pool.builder.bean.HostAndPort;
import kd.bos.redis.pool.builder.bean.RedisInfo;

/**
 * Parses a Redis URL without its kind prefix:
 * host:port[,host:port...][/password][?key=value&amp;key=value].
 * Servers are separated by ',' or ';'. The password may be encrypted (Encrypters).
 */
public class RedisInfoParser {

	public static RedisInfo parseUrl(String url) {
		if (url == null || url.trim().isEmpty()) {
			throw new KDException(BosErrorCode.jedisInvalidURIException, "redis url is empty");
		}
		String rest = url.trim();
		RedisInfo info = new RedisInfo();
		// The query is removed first, so a '/', ',' or ':' inside a setting value cannot be read
		// as a password or server separator.
		int q = rest.indexOf('?');
		if (q >= 0) {
			info.setProperties(parseProperties(rest.substring(q + 1)));
			rest = rest.substring(0, q);
		}
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			String password = rest.substring(slash + 1);
			// An empty password, as in "h:1/", is stored as null instead of going to
			// Encrypters.decode.
			info.setPassword(password.isEmpty() ? null : Encrypters.decode(password));
			rest = rest.substring(0, slash);
		}
		Set<HostAndPort> hostAndPorts = new LinkedHashSet<>();
		// Example: "a:1, b:2;;a:1" yields a:1 then b:2. Blank pieces are skipped, and the
		// LinkedHashSet keeps URL order while dropping the repeated a:1.
		for (String server : rest.split("[,;]")) {
			server = server.trim();
			if (server.isEmpty()) {
				continue;
			}
			// lastIndexOf lets the host itself contain colons. Both a missing colon and a colon at
			// position 0, as in ":6379", count as no port.
			int colon = server.lastIndexOf(':');
			if (colon <= 0) {
				throw new KDException(BosErrorCode.jedisInvalidURIException, "redis server without port: " + url);
			}
			try {
				// Only parsing happens here, with no range check, so "h:70000" is accepted while
				// "h:x" throws.
				hostAndPorts.add(new HostAndPort(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
			} catch (NumberFormatException e) {
				throw new KDException(e, BosErrorCode.jedisInvalidURIException, "redis port is not a number: " + url);
			}
		}
		// Reached when the URL holds only separators, such as ",;".
		if (hostAndPorts.isEmpty()) {
			throw new KDException(BosErrorCode.jedisInvalidURIException, "redis url names no server: " + url);
		}
		info.setHostAndPorts(hostAndPorts);
		return info;
	}

	private static Properties parseProperties(String query) {
		Properties properties = new Properties();
		// "timeout=2000&db=1" gives two properties. A piece with no '=' or with '=' first, as in
		// "=x", is skipped, and a repeated key keeps its last value.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				properties.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return properties;
	}
}
