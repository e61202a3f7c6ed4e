/*
 * Checks the in-memory Redis the factory serves on a light-weight node: strings, hashes, lists and
 * sets follow Redis rules for return values, ranges, missing keys and wrong types. The tests share
 * one client but use distinct keys, so their order does not matter.
 */
package kd.bos.fake.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.ListPosition;

class JedisClientFakeTest {

	private static JedisClient redis;

	@BeforeAll
	static void lightWeightNode() {
		System.setProperty("lightweightdeploy", "true");
		// no server listens there: a light-weight node never dials it
		redis = RedisFactory.getJedisClient("redis:127.0.0.1:1");
	}

	@Test
	void redisFactoryServesTheEhcacheFake() {
		redis.set("fake:s", "v");
		assertEquals("v", redis.get("fake:s"));
		redis.hset("fake:h", "f", "1");
		// hincrBy adds 2 to the stored "1" and returns 3; hget then reads the field back as the
		// string "3".
		assertEquals(3L, redis.hincrBy("fake:h", "f", 2));
		assertEquals("3", redis.hget("fake:h", "f"));
		redis.rpush("fake:l", "a", "c");
		// linsert returns the new length: "b" before "c" gives a,b,c (3), then "d" after "c" gives
		// 4.
		assertEquals(3L, redis.linsert("fake:l", ListPosition.BEFORE, "c", "b"));
		assertEquals(4L, redis.linsert("fake:l", ListPosition.AFTER, "c", "d"));
		assertEquals(Arrays.asList("a", "b", "c", "d"), redis.lrange("fake:l", 0, 10));
		redis.del("fake:s");
		assertNull(redis.get("fake:s"));
	}

	@Test
	void listAndTypeRules() {
		redis.rpush("fake:r", "a");
		// Redis return codes: -1 when the pivot is absent, 0 when the key is absent; neither list
		// changes.
		assertEquals(-1L, redis.linsert("fake:r", ListPosition.BEFORE, "missing", "x"));
		assertEquals(0L, redis.linsert("fake:none", ListPosition.BEFORE, "a", "x"));
		assertEquals(Arrays.asList("a"), redis.lrange("fake:r", 0, 10));
		// A list key used as a string or as a hash raises KDException.
		assertThrows(KDException.class, () -> redis.get("fake:r"));
		assertThrows(KDException.class, () -> redis.hset("fake:r", "f", "v"));
	}

	@Test
	void redisSemanticsOfRangesKeysAndSets() {
		redis.rpush("fake:w", "a", "b", "c");
		assertEquals(Arrays.asList("a", "b", "c"), redis.lrange("fake:w", 0, -1));
		// Negative indexes count from the end: -2..-1 on a,b,c gives b,c.
		assertEquals(Arrays.asList("b", "c"), redis.lrange("fake:w", -2, -1));
		assertEquals(1L, redis.hsetnx("fake:nx", "f", "v"));
		assertEquals("v", redis.hget("fake:nx", "f"));
		// A pattern with no wildcards returns just the key it names.
		assertEquals(new HashSet<>(Arrays.asList("fake:w")), redis.keys("fake:w"));
		// "Aa" and "BB" have equal hash codes
		assertEquals(2L, redis.sadd("fake:set", "Aa", "BB"));
		// BB is already present, so only z counts and sadd returns 1.
		assertEquals(1L, redis.sadd("fake:set", "BB", "z"));
		// The byte[] overload reaches the same set as the string calls.
		assertEquals(3L, redis.scard("fake:set".getBytes()));
		assertEquals(new HashSet<>(Arrays.asList("Aa", "BB", "z")), redis.smembers("fake:set"));
	}
}
