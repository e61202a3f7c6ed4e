/*
 * Checks how RedisInfoParser.parseUrl reads a server list, a password after '/' and settings after
 * '?', and that malformed URLs raise KDException. It also checks that RedisFactory.getJedisClient
 * raises KDException for a null URL and for a URL with several servers.
 */
package kd.bos.redis.pool.builder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.redis.RedisFactory;
import kd.bos.redis.pool.builder.bean.HostAndPort;
import kd.bos.redis.pool.builder.bean.RedisInfo;

class RedisInfoParserTest {

	@Test
	void serversPasswordAndSettings() {
		// Both ';' and ',' separate servers here, and h1:26379 is listed twice; '&' separates the
		// two settings after '?'.
		RedisInfo info = RedisInfoParser.parseUrl("h1:26379;h2:26380,h1:26379/secret?mastername=m1&sentinelpassword=sp");
		List<String> servers = new ArrayList<>();
		info.getHostAndPorts().forEach(h -> servers.add(h.toString()));
		assertEquals(List.of("h1:26379", "h2:26380"), servers, "URL order, duplicates once");
		assertEquals("secret", info.getPassword());
		assertEquals("m1", info.getProperties().getProperty("mastername"));
		assertEquals("sp", info.getProperties().getProperty("sentinelpassword"));

		// An IPv6 host keeps its brackets in getHost(), and with no '/' the password is null.
		RedisInfo plain = RedisInfoParser.parseUrl("[::1]:6379");
		HostAndPort only = plain.getHostAndPorts().iterator().next();
		assertEquals("[::1]", only.getHost());
		assertEquals(6379, only.getPort());
		assertNull(plain.getPassword());
		assertNull(plain.getProperties(), "no '?' leaves the settings null");
		// A trailing '/' with nothing after it also gives a null password.
		assertNull(RedisInfoParser.parseUrl("h:1/").getPassword());
	}

	@Test
	void malformedUrlsAreRejected() {
		// Each case lacks a host, a numeric port or both; the URL itself is the assertion message.
		for (String url : new String[] { "", "host", "host:port", "/pw", ":6379" }) {
			assertThrows(KDException.class, () -> RedisInfoParser.parseUrl(url), url);
		}
		assertThrows(KDException.class, () -> RedisFactory.getJedisClient(null));
		assertThrows(KDException.class, () -> RedisFactory.getJedisClient("redis:h1:6379,h2:6379"),
				"a single URL names one server");
	}
}
