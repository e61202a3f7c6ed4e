/*
 * Implements the StoreBase value, counter, hash and list operations on the Redis servers named by
 * the "redis.serversForCache" system property. Each method opens its own JedisClient in
 * try-with-resources. It encodes keys and values with the inherited encodeKey/encode, sends one or
 * more Redis commands, and turns replies back into objects with decode/decodeKey. No connection is
 * kept between calls. The only instance state is the default lifetime in seconds, which most
 * writes reapply to the whole key after changing it.
 */
package kd.bos.xdb.eventbus.redis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.xdb.eventbus.StoreBase;

public class RedisStore extends StoreBase {
	/**
	 * Default lifetime in seconds, used by setex and expire; the one-argument constructor sets 10
	 * * 60 * 60 = 36000 seconds, i.e. ten hours.
	 */
	private final int timeout;
	
	public RedisStore(final String tag) {
		this(tag, 10 * 60 * 60);
	}
	
	public RedisStore(final String tag, final int timeout) {
		super(tag);
		this.timeout = timeout;
	}
	
	/**
	 * The system property is read on every call, so a changed server list takes effect on the next
	 * operation; callers close the client through try-with-resources.
	 */
	private final JedisClient getJedis() {
		return RedisFactory.getJedisClient(System.getProperty("redis.serversForCache"));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(final String key) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = jedis.get(this.encodeKey(key));
			return (T) this.decode(bs);
		}
	}
	
	@Override
	public <T> void set(final String key, final T val) {
		try (final JedisClient jedis = getJedis()) {
			jedis.setex(this.encodeKey(key), this.timeout, this.encode(val));
		}
	}
	
	@Override
	public <T> void set(final String key, final T val, final int expire) {
		try (final JedisClient jedis = getJedis()) {
			// Here expire is in milliseconds. A value of zero or less stores the value with no
			// lifetime, and a plain SET also drops any lifetime the key already had.
			if (expire > 0) {
				final byte[] bs = this.encodeKey(key);
				// Whole seconds use one SETEX: 5000 becomes setex for 5 seconds. Other values,
				// such as 1500, use SET and then PEXPIRE 1500 ms, so the key briefly exists with
				// no lifetime.
				if (expire % 1000 == 0) {
					jedis.setex(bs, expire / 1000, this.encode(val));
				} else {
					jedis.set(bs, this.encode(val));
					jedis.pexpire(bs, expire);
				}
			} else {
				jedis.set(this.encodeKey(key), this.encode(val));
			}
		}
	}
	
	@Override
	public void setInc(final String key, final long v) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = this.encodeKey(key);
			// The counter is stored as decimal text so INCRBY can work on it: setInc(k, 7) stores
			// "7", and a later inc(k, 3) returns 10.
			jedis.set(bs, String.valueOf(v).getBytes());
			jedis.expire(bs, this.timeout);
		}
	}
	
	@Override
	public long inc(final String key, final long inc) {
		return this.inc(key, inc, this.timeout);
	}
	
	@Override
	public long inc(final String key, final long inc, final int timeout) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = this.encodeKey(key);
			final long c = jedis.incrBy(bs, inc);
			// The lifetime is renewed on every increment, so a counter lives for the given number
			// of seconds after its last change.
			jedis.expire(bs, timeout);
			return c;
		}
	}
	
	@Override
	public long getInc(final String key) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = jedis.get(this.encodeKey(key));
			// A missing or empty counter reads as 0; text that is not a decimal long throws
			// NumberFormatException.
			if (null == bs || 0 == bs.length) {
				return 0;
			}
			return Long.parseLong(new String(bs));
		}
	}
	
	@Override
	public void remove(final String key) {
		try (final JedisClient jedis = getJedis()) {
			jedis.del(this.encodeKey(key));
		}
	}
	
	@Override
	public <T> void mapSet(final String type, final String key, final T val) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = this.encodeKey(type);
			jedis.hset(bs, this.encodeKey(key), this.encode(val));
			// The lifetime applies to the whole hash, so writing any field extends every field.
			jedis.expire(bs, this.timeout);
		}
	}
	
	@Override
	public <T> void mapMSet(final String type, final Map<String, T> valueMap) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = this.encodeKey(type);
			// Fields are sent in HMSET batches sized by their encoded bytes. Once the running
			// total of key and value lengths reaches the inherited msetSplitMinSize, the batch is
			// sent and the counter starts again at zero.
			final Map<byte[], byte[]> map = new HashMap<>(256);
			int size = 0;
			for (final Iterator<Entry<String, T>> iter = valueMap.entrySet().iterator(); iter.hasNext();) {
				final Entry<String, T> entry = iter.next();
				final byte[] key = encodeKey(entry.getKey());
				final byte[] value = encode(entry.getValue());
				map.put(key, value);
				size += key.length + value.length;
				if (size >= msetSplitMinSize) {
					jedis.hmset(bs, map);
					map.clear();
					size = 0;
				}
			}
			// Sends the remainder; an empty valueMap sends no HMSET but still renews the lifetime.
			if (!map.isEmpty()) {
				jedis.hmset(bs, map);
			}
			jedis.expire(bs, this.timeout);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T mapGet(final String type, final String key) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = jedis.hget(this.encodeKey(type), this.encodeKey(key));
			return (T) decode(bs);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<String, T> mapMGet(final String type, final String... keys) {
		try (final JedisClient jedis = getJedis()) {
			final Map<String, T> ret = new HashMap<>(keys.length);
			final List<byte[]> bfields = new ArrayList<>(keys.length);
			for (final String field : keys) {
				bfields.add(this.encodeKey(field));
			}
			// HMGET replies in the order the fields were requested, so index i below lines up with
			// keys[i].
			final List<byte[]> values = jedis.hmget(this.encodeKey(type), 
					bfields.toArray(new byte[bfields.size()][]));
			int i = 0;
			for (final String field : keys) {
				ret.put(field, (T) decode(values.get(i++)));
			}
			return ret;
		}
	}
	
	@Override
	public long mapInc(final String type, final String key, final long v) {
		try (final JedisClient jedis = getJedis()) {
			// Unlike inc, this does not renew the hash's lifetime.
			return jedis.hincrBy(this.encodeKey(type), this.encodeKey(key), v);
		}
	}
	
	@Override
	public long mapGetInc(final String type, final String key) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = jedis.hget(this.encodeKey(type), this.encodeKey(key));
			if (null == bs || 0 == bs.length) {
				return 0;
			}
			return Long.parseLong(new String(bs));
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<String, T> mapGetAll(final String type) {
		try (final JedisClient jedis = getJedis()) {
			final Map<byte[], byte[]> map = jedis.hgetAll(this.encodeKey(type));
			// An absent hash comes back as an empty, immutable map.
			if (map.isEmpty()) {
				return Collections.emptyMap();
			}
			final Map<String, T> ret = new HashMap<>(map.size());
			for (final Entry<byte[], byte[]> entry : map.entrySet()) {
				final String key = this.decodeKey(entry.getKey());
				final T value = (T) this.decode(entry.getValue());
				ret.put(key, value);
			}
			return ret;
		}
	}
	
	@Override
	public Map<String, Long> mapGetAllInc(final String type) {
		try (final JedisClient jedis = getJedis()) {
			final Map<byte[], byte[]> map = jedis.hgetAll(this.encodeKey(type));
			if (map.isEmpty()) {
				return Collections.emptyMap();
			}
			final Map<String, Long> ret = new HashMap<>(map.size());
			for (final Entry<byte[], byte[]> entry : map.entrySet()) {
				final String key = this.decodeKey(entry.getKey());
				// Every field must hold decimal text, as written by mapInc, or Long.valueOf throws
				// NumberFormatException.
				final Long value = Long.valueOf(new String(entry.getValue()));
				ret.put(key, value);
			}
			return ret;
		}
	}
	
	@Override
	public int mapSize(final String type) {
		try (final JedisClient jedis = getJedis()) {
			return jedis.hlen(this.encodeKey(type)).intValue();
		}
	}
	
	@Override
	public void mapRemove(final String type, final String key) {
		try (final JedisClient jedis = getJedis()) {
			jedis.hdel(this.encodeKey(type), this.encodeKey(key));
		}
	}
	
	@Override
	public <T> void listAddLast(final String key, final T val) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = this.encodeKey(key);
			jedis.rpush(bs, this.encode(val));
			jedis.expire(bs, this.timeout);
		}
	}
	
	@Override
	public <T> void listAddFirst(final String key, final T val) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = this.encodeKey(key);
			jedis.lpush(bs, this.encode(val));
			jedis.expire(bs, this.timeout);
		}
	}
	
	@Override
	public <T> List<T> listGetAll(final String key) {
		// LRANGE bounds are inclusive and clamped to the list length, so 0..Integer.MAX_VALUE
		// returns the whole list.
		return this.listGetRange(key, 0, Integer.MAX_VALUE);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> listGetRange(final String key, final int fromIndex, final int toIndex) {
		try (final JedisClient jedis = getJedis()) {
			final List<byte[]> bsList = jedis.lrange(this.encodeKey(key), fromIndex, toIndex);
			if (bsList.isEmpty()) {
				return Collections.emptyList();
			}
			final List<T> ret = new ArrayList<>(bsList.size());
			for (final byte[] bs : bsList) {
				ret.add((T) this.decode(bs));
			}
			return ret;
		}
	}
	
	@Override
	public int listSize(final String key) {
		try (final JedisClient jedis = getJedis()) {
			return jedis.llen(this.encodeKey(key)).intValue();
		}
	}
	
	@Override
	public <T> void listRemove(final String key, final T val) {
		try (final JedisClient jedis = getJedis()) {
			final byte[] bs = this.encodeKey(key);
			// A count of 0 removes every element whose bytes equal the encoded value, not just the
			// first.
			jedis.lrem(bs, 0L, this.encode(val));
			jedis.expire(bs, this.timeout);
		}
	}
	
	// expensive method
	@Override
	public <T> boolean listContains(final String key, final T val) {
		// Compares decoded elements with equals, not encoded bytes, after fetching the whole list.
		return this.listGetAll(key).contains(val);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T listGetFirst(final String key) {
		try (final JedisClient jedis = getJedis()) {
			// LINDEX 0 reads the head, the end that listAddFirst writes to.
			return (T) this.decode(jedis.lindex(this.encodeKey(key), 0L));
		}
	}
}
