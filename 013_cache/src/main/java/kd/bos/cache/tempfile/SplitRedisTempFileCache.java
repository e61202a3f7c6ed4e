/*
 * Stores each temp file as one Redis hash under tempfile:<id>, holding the name, the part count
 * and numbered byte parts. One hmset writes the whole hash and carries the timeout. load reads the
 * name and count first, then fetches the parts one by one and joins them, and delete removes the
 * whole key. The Redis client is created on first use, once per instance.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.redis.RedisSessionlessCache;

/**
 * Temp files in Redis (region "tempfile"), each file one hash split into parts of
 * tempfile.redis.splitsize bytes (default 1 MB): fields filename, count, 0..count-1.
 */
public class SplitRedisTempFileCache extends StoredTempFileCache {

	private static final String KEY_PREFIX = "tempfile:";
	private static final byte[] FILENAME = bytes("filename");
	private static final byte[] COUNT = bytes("count");

	/**
	 * volatile lets the double-checked creation in getCache hand a fully built cache to other
	 * threads.
	 */
	private volatile RedisSessionlessCache cache;

	protected RedisSessionlessCache getCache() {
		if (cache == null) {
			synchronized (this) {
				if (cache == null) {
					cache = new RedisSessionlessCache("tempfile");
				}
			}
		}
		return cache;
	}

	@Override
	protected String getConfigKey() {
		return "tempfile.splitRedis";
	}

	protected int getSplitSize() {
		// Read on every store, so a changed system property applies to the next file saved.
		return Integer.getInteger("tempfile.redis.splitsize", 1024 * 1024);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected void store(String id, String filename, byte[] data, int timeout) {
		int split = getSplitSize();
		// Ceiling division: 11 bytes with split 3 give 10/3+1 = 4 parts of 3, 3, 3 and 2 bytes. An
		// empty array gives 0 parts, so only the two meta fields are stored.
		int count = data.length == 0 ? 0 : (data.length - 1) / split + 1;
		// Room for the parts plus the filename and count fields. byte[] keys compare by identity,
		// which holds here because each key array is put only once.
		Map<byte[], byte[]> hash = new HashMap<>(count + 2);
		hash.put(FILENAME, bytes(filename));
		hash.put(COUNT, bytes(String.valueOf(count)));
		for (int i = 0; i < count; i++) {
			int from = i * split;
			byte[] part = new byte[Math.min(split, data.length - from)];
			System.arraycopy(data, from, part, 0, part.length);
			hash.put(bytes(String.valueOf(i)), part);
		}
		getCache().hmset(KEY_PREFIX + id, hash, timeout);
	}

	@Override
	protected Content load(String id) {
		String key = KEY_PREFIX + id;
		List<byte[]> meta = getCache().hmget(key, FILENAME, COUNT);
		// A null result or a missing filename means the key is absent or expired.
		if (meta == null || meta.get(0) == null) {
			return null;
		}
		// count is parsed from the decimal text written by store.
		int count = Integer.parseInt(new String(meta.get(1), StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			// Parts are fetched separately. If the key expires or is removed partway through, a
			// part comes back null and the whole load returns null instead of partial data.
			byte[] part = getCache().hget(key, bytes(String.valueOf(i)));
			if (part == null) {
				return null;
			}
			out.write(part, 0, part.length);
		}
		return content(new String(meta.get(0), StandardCharsets.UTF_8), out.toByteArray());
	}

	@Override
	protected void delete(String id) {
		getCache().remove(KEY_PREFIX + id);
	}
}
