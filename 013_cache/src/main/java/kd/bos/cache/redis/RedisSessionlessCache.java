/*
 * Reads and writes strings, hashes, lists and sets in one Redis chosen by region, running each
 * command on a JedisClient inside execute, which traces the command and turns driver failures into
 * KDException. Read-like calls go first through read, which counts them with CacheLimiter. Writes
 * instead check value sizes with CacheValueLimiter and CacheLimiter, then call execute directly.
 * Sliding expiry is shared state: expireAfter creates one RedisSessionlessTimerExpire on first
 * use, and reads through touch stamp its timestamp map. Timeouts are sent in whole seconds, and a
 * timeout of zero or less sets no expiry.
 */
package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.SessionlessHaListener;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.ha.component.KeepAliveService;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 基于Redis的分布式非会话缓存. The region picks the Redis URL (CacheConfigKeys), falling back to
 * the default one. Reads count against CacheLimiter, writes also pass the value size limits of
 * CacheValueLimiter.
 */
public class RedisSessionlessCache extends AbstractRedisSessionCache implements DistributeSessionlessCache {

	/**
	 * Placeholder written over list items just before LREM drops them in one pass; LREM removes
	 * every item equal to it.
	 */
	private static final String REMOVED_MARK = "__kd_cache_removed__";

	/**
	 * Selects the config key and the value limiter; a null region uses the default key and names
	 * the timer default.
	 */
	private final String region;
	private final CacheValueLimiter valueLimiter;
	/**
	 * Built on the first expireAfter call and then shared; volatile so the double-checked creation
	 * publishes a fully built timer to the threads that read it in touch.
	 */
	private volatile RedisSessionlessTimerExpire timerExpire;

	public RedisSessionlessCache(String region) {
		// The constructor calls getRedisUrl and thus the overridable getConfigKey, so an override
		// must not depend on subclass fields, which are still unset at that point.
		this.region = region;
		this.valueLimiter = CacheValueLimiter.getLimiter(region);
		// One Redis-down listener per URL; KeepAliveService keeps it only with ha.component.enable.
		if (getRedisUrl() != null && listenUrl()) {
			KeepAliveService.registerKeepAliveListener(new SessionlessHaListener(getRedisUrl()));
		}
	}

	public String getRegion() {
		return region;
	}

	protected String getConfigKey() {
		return CacheConfigKeys.getSessionlessConfigKey(region);
	}

	@Override
	protected String getRedisUrl() {
		// The region's key is tried first; a missing or empty value falls back to the key for a
		// null region, and null is returned if that is unset too.
		String url = System.getProperty(getConfigKey());
		if (url == null || url.isEmpty()) {
			url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null));
		}
		return url;
	}

	@Override
	protected JedisClient createJedisClient() {
		return RedisFactory.getJedisClient(getRedisUrl());
	}

	@Override
	boolean isSessionable() {
		return false;
	}

	protected boolean isTrace() {
		return true;
	}

	@Override
	public boolean isAvailable() {
		// Reports the cache as available unless ComponentStatusManager marks this URL as being in
		// exception.
		return !ComponentStatusManager.isException(getRedisUrl());
	}

	private <T> T execute(String opt, Function<JedisClient, T> command, Object... keys) {
		// The span is opened before the client is taken and closed in finally, so failed commands
		// are traced too; try-with-resources closes the client before either catch runs.
		TraceSpan span = isTrace() ? Tracer.create("RedisCache", opt) : null;
		try (JedisClient jedis = getJedis()) {
			return command.apply(jedis);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			Pair<ErrorCode, String> info = buildJedisExceptionInfo(e, opt, keys);
			throw new KDException(e, info.getKey(), info.getValue());
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	private <T> T read(String opt, Function<JedisClient, T> command, Object... keys) {
		// The count is checked before any Redis traffic, so a rejected call never reaches Redis;
		// removals, counters and expire go this way as well.
		CacheLimiter.checkCount();
		return execute(opt, command, keys);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String string(byte[] b) {
		// A missing key arrives as null and stays null instead of failing.
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static long num(Long l) {
		// A null reply becomes 0, so callers returning long or int never unbox null.
		return l == null ? 0L : l;
	}

	private static void expire(JedisClient jedis, byte[] key, int timeout, TimeUnit timeUnit) {
		// A timeout of zero or less sends no EXPIRE, leaving any TTL the key already had.
		if (timeout > 0) {
			jedis.expire(key, seconds(timeout, timeUnit));
		}
	}

	/**
	 * Expiries go in whole seconds (at least one): the light-weight node's Redis fake keeps
	 * setex/expire and has no millisecond forms.
	 */
	private static long seconds(long timeout, TimeUnit timeUnit) {
		// For example, 500 milliseconds gives toSeconds 0, which is raised to 1, while 2 minutes
		// gives 120.
		return Math.max(1L, timeUnit.toSeconds(timeout));
	}

	private void touch(String key) {
		// The volatile field is read once; only keys registered by expireAfter get their read time
		// stamped.
		RedisSessionlessTimerExpire t = timerExpire;
		if (t != null && t.cacheKeyExpried.containsKey(key)) {
			t.touchTimestampMap.put(key, System.currentTimeMillis());
		}
	}

	// ---------- strings ----------

	@Override
	public void put(String key, String value) {
		put(key, value, 0, TimeUnit.SECONDS);
	}

	@Override
	public void put(String key, String value, int timeout, TimeUnit timeUnit) {
		// The value is encoded and checked against the region limits first, then the total size is
		// checked on the encoded bytes, so an oversized value fails before Redis is called.
		byte[] v = valueLimiter.checkAndEncodeStringValue(key, value);
		CacheLimiter.checkCountTotalSize(v);
		putBytes(bytes(key), v, timeout, timeUnit, "put");
	}

	private void putBytes(byte[] key, byte[] value, int timeout, TimeUnit timeUnit, String opt) {
		// With a timeout, SETEX writes the value and the expiry in one command; otherwise SET is
		// used, which in Redis also clears any earlier TTL.
		execute(opt, jedis -> timeout > 0 ? jedis.setex(key, seconds(timeout, timeUnit), value) : jedis.set(key, value), key);
	}

	@Override
	public void put(String key, byte[] bvalue) {
		put(key, bvalue, 0);
	}

	@Override
	public void put(String key, byte[] bvalue, int timeoutSeconds) {
		put(bytes(key), bvalue, timeoutSeconds);
	}

	public void put(byte[] key, byte[] value, int timeoutSeconds) {
		// Byte values are not encoded, only checked against the same limits.
		valueLimiter.checkByteValue(key, value);
		CacheLimiter.checkCountTotalSize(value);
		putBytes(key, value, timeoutSeconds, TimeUnit.SECONDS, "putBytes");
	}

	@Override
	public String get(String key) {
		// The read is stamped before the fetch, so a registered key's sliding window restarts even
		// when the key turns out to be missing.
		touch(key);
		return string(read("get", jedis -> jedis.get(bytes(key)), key));
	}

	@Override
	public byte[] getByteValue(String key) {
		return get(bytes(key));
	}

	public byte[] get(byte[] key) {
		// Unlike get(String), byte keys skip touch, so reads here never renew a sliding expiry.
		return read("getBytes", jedis -> jedis.get(key), key);
	}

	public void remove(byte[] key) {
		// Deletion goes through read, so it counts against CacheLimiter like a read.
		read("removeBytes", jedis -> jedis.del(key), key);
	}

	@Override
	public long inc(String key) {
		return num(read("inc", jedis -> jedis.incr(key), key));
	}

	@Override
	public long incrBy(String key, int step) {
		return num(read("incrBy", jedis -> jedis.incrBy(key, step), key));
	}

	@Override
	public long inc(String key, int timeout, TimeUnit timeUnit) {
		// INCR and EXPIRE are two commands on the same client, so every call resets the expiry,
		// counting from the latest increment.
		return num(read("inc", jedis -> {
			Long v = jedis.incr(key);
			expire(jedis, bytes(key), timeout, timeUnit);
			return v;
		}, key));
	}

	@Override
	public long decr(String key) {
		return num(read("decr", jedis -> jedis.decr(key), key));
	}

	@Override
	public long decr(String key, int timeout, TimeUnit timeUnit) {
		return num(read("decr", jedis -> {
			Long v = jedis.decr(key);
			expire(jedis, bytes(key), timeout, timeUnit);
			return v;
		}, key));
	}

	// ---------- hashes ----------

	@Override
	public void put(String type, Map<String, String> keyValues) {
		put(type, keyValues, 0, TimeUnit.SECONDS);
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
		// Returns before any check or Redis call, so no HMSET is sent without fields.
		if (keyValues == null || keyValues.isEmpty()) {
			return;
		}
		Map<byte[], byte[]> map = valueLimiter.checkAndEncodeMapValue(type, keyValues);
		// Total size is checked on the original strings, while the per-value check above ran on
		// the encoded map.
		CacheLimiter.checkCountTotalSize(keyValues);
		hmset0(bytes(type), map, timeout, timeUnit);
	}

	private void hmset0(byte[] key, Map<byte[], byte[]> map, int timeout, TimeUnit timeUnit) {
		execute("hmset", jedis -> {
			jedis.hmset(key, map);
			// The expiry applies to the whole hash key, not to the field; HMSET itself leaves an
			// existing TTL in place.
			expire(jedis, key, timeout, timeUnit);
			return null;
		}, key);
	}

	@Override
	public void put(String type, String key, String value) {
		put(type, key, value, 0, TimeUnit.SECONDS);
	}

	@Override
	public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
		byte[] field = bytes(key);
		byte[] v = valueLimiter.encode(value);
		// The field is checked together with its encoded value, so the limit applies per hash
		// item.
		valueLimiter.checkByteMapItemValue(type, field, v);
		CacheLimiter.checkCountTotalSize(v);
		hset0(bytes(type), field, v, timeout, timeUnit);
	}

	private void hset0(byte[] key, byte[] field, byte[] value, int timeout, TimeUnit timeUnit) {
		execute("hset", jedis -> {
			jedis.hset(key, field, value);
			expire(jedis, key, timeout, timeUnit);
			// Both key and field are passed, so an error message names the field too.
			return null;
		}, key, field);
	}

	@Override
	public void hset(String key, byte[] field, byte[] value) {
		hset(key, field, value, 0);
	}

	@Override
	public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
		valueLimiter.checkByteMapItemValue(key, field, value);
		CacheLimiter.checkCountTotalSize(value);
		hset0(bytes(key), field, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> holder) {
		hmset(key, holder, 0);
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> holder, int timeoutSeconds) {
		byte[] k = bytes(key);
		valueLimiter.checkByteMapValue(k, holder);
		CacheLimiter.checkCountTotalByteSize(holder);
		hmset0(k, holder, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public byte[] hget(String key, byte[] field) {
		return read("hget", jedis -> jedis.hget(bytes(key), field), key, field);
	}

	@Override
	public Map<byte[], byte[]> hgetAll(String key) {
		return read("hgetAll", jedis -> jedis.hgetAll(bytes(key)), key);
	}

	@Override
	public List<byte[]> hmget(String key, byte[]... fields) {
		return read("hmget", jedis -> jedis.hmget(bytes(key), fields), key);
	}

	@Override
	public String get(String type, String key) {
		touch(type);
		// Only the hash key is touched, so sliding expiry works per hash, not per field.
		return read("hget", jedis -> jedis.hget(type, key), type, key);
	}

	@Override
	public List<String> get(String type, String[] keys) {
		touch(type);
		// The touch above still happens, but an empty request returns a new empty list with no
		// Redis call and no count.
		if (keys == null || keys.length == 0) {
			return new ArrayList<>();
		}
		return read("hmget", jedis -> jedis.hmget(type, keys), type, keys);
	}

	@Override
	public Map<String, String> getAll(String type) {
		touch(type);
		return read("hgetAll", jedis -> jedis.hgetAll(type), type);
	}

	@Override
	public List<String> getKeys(String type) {
		Set<String> keys = read("hkeys", jedis -> jedis.hkeys(type), type);
		// HKEYS replies with a set, so field order is not kept; a null reply becomes an empty
		// list.
		return keys == null ? new ArrayList<>() : new ArrayList<>(keys);
	}

	@Override
	public List<String> getKeysWithPrefix(String type, String prefix) {
		List<String> keys = new ArrayList<>();
		// Every field name is fetched and then filtered locally, so cost grows with the hash size;
		// for fields a1, a2 and b1, prefix a gives a1 and a2.
		for (String key : getKeys(type)) {
			if (key.startsWith(prefix)) {
				keys.add(key);
			}
		}
		return keys;
	}

	@Override
	public List<String> getKeysWithPrefix(String prefix) {
		// Uses KEYS with the prefix plus *, so glob characters inside prefix act as pattern
		// characters and the whole keyspace is scanned.
		Set<String> keys = read("keys", jedis -> jedis.keys(prefix + "*"), prefix);
		return keys == null ? new ArrayList<>() : new ArrayList<>(keys);
	}

	// ---------- removal and expiry ----------

	@Override
	public void remove(String key) {
		read("del", jedis -> jedis.del(key), key);
	}

	@Override
	public void remove(String[] keys) {
		if (keys == null || keys.length == 0) {
			return;
		}
		// Each key gets its own DEL on one client, so earlier deletions stay done if a later one
		// fails; the (Object) cast passes the array as a single vararg for the error info instead
		// of spreading it.
		read("del", jedis -> {
			for (String key : keys) {
				jedis.del(key);
			}
			return null;
		}, (Object) keys);
	}

	@Override
	public void remove(String type, String key) {
		read("hdel", jedis -> jedis.hdel(type, key), type, key);
	}

	@Override
	public void remove(String type, String[] keys) {
		if (keys == null || keys.length == 0) {
			return;
		}
		read("hdel", jedis -> jedis.hdel(type, keys), type, keys);
	}

	@Override
	public void removeType(String type) {
		// A hash type is a single Redis key, so removing the type deletes the whole hash with one
		// DEL.
		remove(type);
	}

	@Override
	public boolean contains(String key) {
		touch(key);
		// A null reply counts as false.
		return Boolean.TRUE.equals(read("exists", jedis -> jedis.exists(key), key));
	}

	@Override
	public boolean contains(String type, String key) {
		touch(type);
		return Boolean.TRUE.equals(read("hexists", jedis -> jedis.hexists(type, key), type, key));
	}

	/**
	 * Sets the expiry now and keeps it sliding: a key read later gets its expiry renewed, counted
	 * from that read, by RedisSessionlessTimerExpire.
	 */
	@Override
	public void expireAfter(String keyOrType, int time, TimeUnit timeUnit) {
		// The Redis expiry is set before the key is registered with the timer, so it applies at
		// once.
		expireAfterImmediateEffect(keyOrType, time, timeUnit);
		RedisSessionlessTimerExpire t = timerExpire;
		// The lock is taken only while no timer exists, and the field is read again inside it, so
		// two threads never build two timers.
		if (t == null) {
			synchronized (this) {
				if (timerExpire == null) {
					timerExpire = new RedisSessionlessTimerExpire(region == null ? "default" : region, this);
				}
				t = timerExpire;
			}
		}
		// The duration is stored in seconds, for example 5 minutes as 300; a later call for the
		// same key replaces it, and the timestamp starts the window now.
		t.cacheKeyExpried.put(keyOrType, (int) timeUnit.toSeconds(time));
		t.touchTimestampMap.put(keyOrType, System.currentTimeMillis());
	}

	@Override
	public void expireAfterImmediateEffect(String keyOrType, int time, TimeUnit timeUnit) {
		// Goes through seconds, so a sub-second time still sets a one-second expiry.
		read("expire", jedis -> jedis.expire(keyOrType, seconds(time, timeUnit)), keyOrType);
	}

	// ---------- lists ----------

	@Override
	public int addList(String key, String[] values) {
		return addList(key, values, 0, TimeUnit.SECONDS);
	}

	@Override
	public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		byte[][] v = valueLimiter.checkAndEncodeListValue(key, values);
		CacheLimiter.checkCountTotalSize(values);
		return (int) num(execute("rpush", jedis -> {
			// RPUSH appends after any existing items and returns the new length, which becomes the
			// int result.
			Long len = jedis.rpush(bytes(key), v);
			expire(jedis, bytes(key), timeout, timeUnit);
			return len;
		}, key));
	}

	@Override
	public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		byte[][] v = valueLimiter.checkAndEncodeListValue(key, values);
		CacheLimiter.checkCountTotalSize(values);
		return (int) num(execute("resetList", jedis -> {
			// Deleting first makes the list hold exactly the given values; an empty array skips
			// RPUSH, which Redis rejects without values, and gives length 0.
			jedis.del(key);
			Long len = v.length == 0 ? Long.valueOf(0) : jedis.rpush(bytes(key), v);
			expire(jedis, bytes(key), timeout, timeUnit);
			return len;
		}, key));
	}

	/**
	 * Inserts the values before position index; an index past the end appends them.
	 */
	@Override
	public int insertList(String key, int index, String[] values) {
		// Rebuilds the list locally: all items are read, the new ones inserted, then the list is
		// rewritten. The index is clamped into 0..size; for [a, b, c], index 1 with [x] gives [a,
		// x, b, c], index 9 appends and -2 prepends.
		List<String> list = new ArrayList<>(Arrays.asList(getList(key)));
		list.addAll(Math.min(Math.max(index, 0), list.size()), Arrays.asList(values));
		String[] all = list.toArray(new String[0]);
		byte[][] v = valueLimiter.checkAndEncodeListValue(key, all);
		// Only the inserted values count toward total size, while the list limiter above sees the
		// whole rebuilt list.
		CacheLimiter.checkCountTotalSize(values);
		return (int) num(execute("insertList", jedis -> {
			// The remaining TTL in milliseconds is read before DEL and restored after RPUSH; PTTL
			// returns -1 with no expiry and -2 for a missing key, so only a positive value is
			// restored.
			Long ttl = jedis.pttl(bytes(key));
			jedis.del(key);
			Long len = jedis.rpush(bytes(key), v);
			if (ttl != null && ttl > 0) {
				jedis.pexpire(key, ttl);
			}
			return len;
		}, key));
	}

	@Override
	public void setListObject(String key, int index, String values) {
		// The key with its index in brackets, such as list[3], labels the value for the limiter.
		byte[] v = valueLimiter.checkAndEncodeStringValue(key + "[" + index + "]", values);
		CacheLimiter.checkCountTotalSize(v);
		// An index outside the list makes Redis reply with an error, which execute wraps in
		// KDException.
		execute("lset", jedis -> jedis.lset(bytes(key), index, v), key);
	}

	@Override
	public String[] getList(String key) {
		// LRANGE treats the end as inclusive and -1 as the last item, so 0 to -1 is the whole
		// list.
		return getList(key, 0, -1);
	}

	@Override
	public String[] getList(String key, int start, int end) {
		List<String> list = read("lrange", jedis -> jedis.lrange(key, start, end), key);
		return list == null ? new String[0] : list.toArray(new String[0]);
	}

	@Override
	public String getListObject(String key, int index) {
		return read("lindex", jedis -> jedis.lindex(key, index), key);
	}

	@Override
	public void removeListObject(String key, int index) {
		// Passing the same index twice removes exactly one item.
		removeListObjects(key, index, index);
	}

	/**
	 * Removes the items from index to index1, both included.
	 */
	@Override
	public void removeListObjects(String key, int index, int index1) {
		// Each position is first marked with REMOVED_MARK, then one LREM with count 0 drops every
		// marked item; marking first keeps positions stable during the loop. For [a, b, c, d, e],
		// 1 to 3 marks b, c and d and leaves [a, e]. If index1 is below index, nothing is marked.
		read("removeListObjects", jedis -> {
			for (int i = index; i <= index1; i++) {
				jedis.lset(key, i, REMOVED_MARK);
			}
			return jedis.lrem(key, 0, REMOVED_MARK);
		}, key);
	}

	@Override
	public int getListLength(String key) {
		return (int) num(read("llen", jedis -> jedis.llen(key), key));
	}

	// ---------- sets ----------

	@Override
	public int addToSet(String key, String[] values) {
		return addToSet(key, values, 0, TimeUnit.SECONDS);
	}

	@Override
	public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
		byte[][] v = valueLimiter.checkAndEncodeListValue(key, values);
		CacheLimiter.checkCountTotalSize(values);
		return (int) num(execute("sadd", jedis -> {
			// SADD returns how many values were new, so values already present or repeated in the
			// array are not counted.
			Long added = jedis.sadd(bytes(key), v);
			expire(jedis, bytes(key), timeout, timeUnit);
			return added;
		}, key));
	}

	@Override
	public void removeSetValues(String key, String[] keys) {
		// An empty or null array returns early, so no SREM is sent without members.
		if (keys == null || keys.length == 0) {
			return;
		}
		read("srem", jedis -> jedis.srem(key, keys), key);
	}

	@Override
	public String[] getSetValues(String key) {
		// SMEMBERS replies with a set, so member order is not kept; a null reply becomes an empty
		// array.
		Set<String> set = read("smembers", jedis -> jedis.smembers(key), key);
		return set == null ? new String[0] : set.toArray(new String[0]);
	}

	@Override
	public int getSetLength(String type) {
		return (int) num(read("scard", jedis -> jedis.scard(type), type));
	}

	@Deprecated
	@Override
	public Object eval(String script, String keys, List<String> args) {
		// A null args list is replaced by an empty list before the call.
		return read("eval", jedis -> jedis.eval(script, keys, args == null ? Collections.emptyList() : args), keys);
	}
}
