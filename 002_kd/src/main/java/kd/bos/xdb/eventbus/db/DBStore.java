/*
 * Keeps values, counters, maps and lists in a non-tenant distributed cache with database backup,
 * under the shared namespace XDB-EventBus-Store. Keys and map fields are prefixed by the inherited
 * encodeKey and passed to the cache as Strings. Values are serialized by the inherited encode and
 * then Base64-encoded, and reads undo both steps. Counters are the exception: they are stored as
 * plain decimal text. List and map writes read the current entry, change it locally and pass the
 * result back to the cache.
 */
package kd.bos.xdb.eventbus.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.eventbus.StoreBase;

/**
 * 基于分布式缓存的存储，并开启备份到数据库。
 */
public class DBStore extends StoreBase {

	/**
	 * Default lifetime used by set, setInc, inc and the map writes; inc applies it in seconds.
	 */
	private final int timeout;
	private final DistributeSessionlessCache dbCacheAdapter;

	public DBStore(String keyPrefix) {
		// 36000 seconds, as inc applies it, is ten hours.
		this(keyPrefix, 36000);
	}

	public DBStore(String keyPrefix, int timeout) {
		super(keyPrefix);
		this.timeout = timeout;
		// 不使用多租户，并且开启备份到数据库。
		// 传入“XDB-EventBus-Store”作为命名空间。
		DistributeCacheHAPolicy distributeCacheHAPolicy = new DistributeCacheHAPolicy();
		// Tenant and account scoping therefore comes only from the key prefix that subclasses
		// build.
		distributeCacheHAPolicy.setTenantable(false);
		distributeCacheHAPolicy.setDbBackup(true);
		this.dbCacheAdapter = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("XDB-EventBus-Store", distributeCacheHAPolicy);
	}

	/**
	 * Turns the bytes from encodeKey into a String with the platform charset; decodeDBKey reverses
	 * this when map field names are read back.
	 */
	private String encodeDBKey(String key) {
		return new String(encodeKey(key));
	}

	private String decodeDBKey(String decodeValue) {
		return decodeKey(decodeValue.getBytes());
	}

	/**
	 * 对byte进行编码，使用Base64编码
	 */
	private String encodeBytes(byte[] bytes) {
		// The cache stores Strings, so the binary output of encode travels as Base64 text.
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * 对String进行解码，使用Base64解码
	 */
	private byte[] decodeString(String value) {
		return Base64.getDecoder().decode(value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String key) {
		String value = dbCacheAdapter.get(encodeDBKey(key));
		// The cast to T is unchecked, so a stored value of another type fails only where the
		// caller uses it.
		return (T) decode(decodeString(value));
	}

	@Override
	public <T> void set(String key, T value) {
		dbCacheAdapter.put(encodeDBKey(key), encodeBytes(encode(value)), timeout);
	}

	@Override
	public <T> void set(String key, T value, int expire) {
		// Same as set, but with a caller-given expiry instead of the store default.
		dbCacheAdapter.put(encodeDBKey(key), encodeBytes(encode(value)), expire);
	}

	@Override
	public void setInc(String key, long value) {
		// Counters are written as decimal text, not Base64, which is the form getInc and inc read
		// and change.
		dbCacheAdapter.put(encodeDBKey(key), String.valueOf(value), timeout);
	}

	@Override
	public long inc(String key, long inc) {
		return inc(key, inc, timeout);
	}

	@Override
	public long inc(String key, long inc, int timeout) {
		String encodeDBKey = encodeDBKey(key);
		//incrBy的参数是int
		long c = dbCacheAdapter.incrBy(encodeDBKey, (int) inc);
		// Every increment renews the expiry, so a counter lives timeout seconds past its last
		// change.
		dbCacheAdapter.expireAfter(encodeDBKey, timeout, TimeUnit.SECONDS);
		return c;
	}

	@Override
	public long getInc(String key) {
		String value = dbCacheAdapter.get(encodeDBKey(key));
		// A missing or empty value counts as 0.
		return (null == value || value.length() == 0) ? 0 : Long.parseLong(value);
	}

	@Override
	public void remove(String key) {
		dbCacheAdapter.remove(encodeDBKey(key));
	}

	@Override
	public <T> void mapSet(String type, String field, T value) {
		String key = encodeDBKey(type);
		// Loads the whole hash, adds or replaces the one field, writes the full map back and
		// renews the hash expiry.
		Map<String, String> all = dbCacheAdapter.getAll(key);
		all.put(encodeDBKey(field), encodeBytes(encode(value)));
		dbCacheAdapter.put(key, all);
		dbCacheAdapter.expireAfter(key, timeout);
	}

	@Override
	public <T> void mapMSet(String type, Map<String, T> valueMap) {
		String encodeDBType = encodeDBKey(type);
		Map<String, String> map = new HashMap<>(256);
		int size = 0;
		// 批处理的大小限制是1M
		for (Iterator<Map.Entry<String, T>> iter = valueMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, T> entry = iter.next();
			String key = encodeDBKey(entry.getKey());
			String value = encodeBytes(encode(entry.getValue()));
			map.put(key, value);
			// Size counts encoded characters. For example, with entries of 4096 characters each,
			// the 256th entry brings the total to 1048576 and flushes the batch.
			size += key.length() + value.length();
			// msetSplitMinSize is 1048576 characters of encoded keys plus values. Reaching it
			// flushes the batch and starts a new one.
			if (size >= msetSplitMinSize) {
				dbCacheAdapter.put(encodeDBType, map);
				map.clear();
				size = 0;
			}
		}
		// Writes whatever is left after the last flush; for an empty valueMap nothing is put, but
		// expireAfter still runs.
		if (!map.isEmpty()) {
			dbCacheAdapter.put(encodeDBType, map);
		}
		dbCacheAdapter.expireAfter(encodeDBType, timeout);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T mapGet(String type, String field) {
		Map<String, String> all = dbCacheAdapter.getAll(encodeDBKey(type));
		String value = all.get(encodeDBKey(field));
		return (T) decode(decodeString(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<String, T> mapMGet(String type, String... fields) {
		// Values are paired with fields by position, relying on the cache returning one value per
		// requested field in request order.
		Map<String, T> ret = new HashMap<String, T>(fields.length);
		List<String> encodeKeyFields = Arrays.asList(fields).stream().map(s -> encodeDBKey(s))
				.collect(Collectors.toList());
		List<String> values = dbCacheAdapter.get(encodeDBKey(type),
				encodeKeyFields.toArray(new String[encodeKeyFields.size()]));
		int i = 0;
		for (String field : fields) {
			ret.put(field, (T) this.decode(decodeString(values.get(i++))));
		}
		return ret;
	}

	@Override
	public long mapInc(String type, String field, long v) {
		String encodeType = encodeDBKey(type);
		String encodeField = encodeDBKey(field);
		// Adds v to the field's current number, with 0 for an absent field: a stored "5" and v = 3
		// writes "8" and returns 8.
		String value = dbCacheAdapter.get(encodeType, encodeField);
		if (null == value) {
			value = "0";
		}
		v += Long.parseLong(value);
		Map<String, String> map = new HashMap<>();
		map.put(encodeField, String.valueOf(v));
		dbCacheAdapter.put(encodeType, map);
		dbCacheAdapter.expireAfter(encodeType, timeout);
		return v;
	}

	@Override
	public long mapGetInc(String type, String field) {
		String encodeType = encodeDBKey(type);
		String encodeField = encodeDBKey(field);
		String value = dbCacheAdapter.get(encodeType, encodeField);
		// An absent field reads as 0.
		return null == value ? 0 : Long.parseLong(value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<String, T> mapGetAll(String type) {
		Map<String, String> all = dbCacheAdapter.getAll(encodeDBKey(type));
		if (all.isEmpty()) {
			// An empty hash yields the shared immutable empty map, so callers must not add to it.
			return Collections.emptyMap();
		}
		Map<String, T> ret = new HashMap<>(all.size());
		// decodeDBKey restores the caller's field names, and each value is Base64-decoded and then
		// deserialized.
		all.forEach((k, v) -> ret.put(decodeDBKey(k), (T) decode(decodeString(v))));
		return ret;
	}

	@Override
	public Map<String, Long> mapGetAllInc(String type) {
		Map<String, String> all = dbCacheAdapter.getAll(encodeDBKey(type));
		if (all.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, Long> ret = new HashMap<>(all.size());
		// Every value must be decimal text as written by mapInc, or parseLong throws.
		all.forEach((k, v) -> ret.put(decodeDBKey(k), Long.parseLong(v)));
		return ret;
	}

	@Override
	public int mapSize(String type) {
		// Counts the fields by loading the whole hash.
		return dbCacheAdapter.getAll(encodeDBKey(type)).size();
	}

	@Override
	public void mapRemove(String type, String field) {
		dbCacheAdapter.remove(encodeDBKey(type), encodeDBKey(field));
	}

	@Override
	public <T> void listAddLast(String key, T value) {
		// Copies the current list into an array one slot longer and hands the whole array to
		// addList.
		String values[] = dbCacheAdapter.getList(encodeDBKey(key));
		String addValues[] = new String[values.length + 1];
		// 拷贝原始值
		System.arraycopy(values, 0, addValues, 0, values.length);
		// 添加新元素
		addValues[values.length] = encodeBytes(encode(value));
		dbCacheAdapter.addList(encodeDBKey(key), addValues);
	}

	@Override
	public <T> void listAddFirst(String key, T value) {
		// Existing values shift one place right, so the new value sits at index 0.
		String values[] = dbCacheAdapter.getList(encodeDBKey(key));
		String addValues[] = new String[values.length + 1];
		// 拷贝原始值
		System.arraycopy(values, 0, addValues, 1, values.length);
		// 添加新元素
		addValues[0] = encodeBytes(encode(value));
		dbCacheAdapter.addList(encodeDBKey(key), addValues);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> listGetAll(String key) {
		String values[] = dbCacheAdapter.getList(encodeDBKey(key));
		return Arrays.asList(values).stream().map(v -> {
			return (T) decode(decodeString(v));
		}).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> listGetRange(String key, int fromIndex, int toIndex) {
		String[] values = dbCacheAdapter.getList(encodeDBKey(key));
		int length = values.length;
		// Negative or reversed bounds, and any index at or past the list length, raise a
		// paramError KDException. Elements run from fromIndex up to but not including toIndex, so
		// fromIndex 1 and toIndex 3 on a five-element list return elements 1 and 2.
		if (fromIndex < 0 || fromIndex > toIndex || fromIndex >= length || toIndex >= length) {
			throw new KDException(BosErrorCode.paramError,
					new Object[] { String.format("DBStore listGetRange invalid range from index %s to index %s",
							fromIndex, toIndex) });
		}
		int range = toIndex - fromIndex;
		List<T> ret = new ArrayList<>(range);
		for (int i = fromIndex; i < toIndex; i++) {
			ret.add((T) decode(decodeString(values[i])));
		}
		return ret;
	}

	@Override
	public int listSize(String key) {
		return dbCacheAdapter.getListLength(encodeDBKey(key));
	}

	@Override
	public <T> void listRemove(String key, T value) {
		// Matches on the Base64 form of the serialized value, so only byte-identical encodings are
		// found. List.remove drops just the first match before the rest goes back to addList.
		String encodeValue = encodeBytes(encode(value));
		String list[] = dbCacheAdapter.getList(encodeDBKey(key));
		List<String> toRemoveList = new ArrayList<>(Arrays.asList(list));
		toRemoveList.remove(encodeValue);
		dbCacheAdapter.addList(encodeDBKey(key), toRemoveList.toArray(new String[toRemoveList.size()]));
	}

	@Override
	public <T> boolean listContains(String key, T value) {
		String encodeValue = encodeBytes(encode(value));
		String list[] = dbCacheAdapter.getList(encodeDBKey(key));
		// Matching uses the same encoded form as listRemove.
		return Arrays.asList(list).contains(encodeValue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T listGetFirst(String key) {
		String values[] = dbCacheAdapter.getList(encodeDBKey(key));
		// An empty list returns null instead of throwing.
		if (values.length == 0) {
			return null;
		}
		return (T) decode(decodeString(values[0]));
	}

}
