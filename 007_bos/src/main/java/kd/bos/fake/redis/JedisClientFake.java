/*
 * Gives the JedisClient interface an in-memory backing for one named region. Supported string,
 * counter, hash, list and set commands are forwarded to a JedisFake that JedisFackeFactory returns
 * for that region. The region is fixed in the constructor, where null becomes "default", and the
 * client keeps that JedisFake for its whole life. Every command runs against that one store,
 * whether it comes through getInstance or a client built with new. Commands with no forwarding
 * call either throw KDException with FakeErrorCode.redisFakeMethodNotImpl or return a fixed value
 * such as null, an empty array, 0 or 1, without touching the store. A few methods are built from
 * others: ltrim reads a range, deletes the key and pushes the range back, and the five-argument
 * String set becomes a call to setex.
 */
package kd.bos.fake.redis;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.redis.JedisClient;

import redis.clients.jedis.BitPosParams;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoRadiusResponse;
import redis.clients.jedis.GeoUnit;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.StreamConsumersInfo;
import redis.clients.jedis.StreamEntry;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.StreamGroupInfo;
import redis.clients.jedis.StreamInfo;
import redis.clients.jedis.StreamPendingEntry;
import redis.clients.jedis.StreamPendingSummary;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.GeoAddParams;
import redis.clients.jedis.params.GeoRadiusParam;
import redis.clients.jedis.params.GetExParams;
import redis.clients.jedis.params.LPosParams;
import redis.clients.jedis.params.RestoreParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.params.StrAlgoLCSParams;
import redis.clients.jedis.params.XAddParams;
import redis.clients.jedis.params.XAutoClaimParams;
import redis.clients.jedis.params.XClaimParams;
import redis.clients.jedis.params.XPendingParams;
import redis.clients.jedis.params.XTrimParams;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.params.ZIncrByParams;
import redis.clients.jedis.resps.KeyedListElement;
import redis.clients.jedis.resps.LCSMatchResult;
import redis.clients.jedis.util.SafeEncoder;
import redis.clients.jedis.util.Slowlog;

/**
 * The fake field is assigned only in the constructor, so every instance method on a given client
 * acts on the same JedisFake from construction onward. The client holds no connection, socket or
 * pool.
 */
public class JedisClientFake
		implements
			JedisClient {

	/**
	 * Holds the region name after a null argument has been replaced by "default". The constructor
	 * reads it for the factory lookup, and no other method here reads it.
	 */
	private String region;
	/**
	 * The store that every forwarding method reaches through getJedisFack. It is set once from
	 * JedisFackeFactory.getFake and never reassigned.
	 */
	private JedisFake fake;

	/**
	 * Maps a null region to "default" before the lookup, so new JedisClientFake(null) asks the
	 * factory for the same region name that getInstance uses. Whether the two then share one
	 * JedisFake object depends on what the factory returns for a repeated name.
	 */
	public JedisClientFake(String region) {
		if (null == region) {
			this.region = "default";
		} else {
			this.region = region;
		}
		// The factory is asked once, here. If the factory later maps this region to a different
		// JedisFake, an existing client keeps the object it got at construction.
		this.fake = JedisFackeFactory.getFake(this.region);
	}

	/**
	 * Single access point for the backing store, used by every forwarding method. It returns the
	 * cached field, so there is no factory lookup per command.
	 */
	private JedisFake getJedisFack() {
		return fake;
	}

	/**
	 * Created eagerly during class initialisation, for region "default". It is the only static
	 * state in the class.
	 */
	private static JedisClientFake instance = new JedisClientFake("default");

	/**
	 * Always returns that one object, so every caller of getInstance shares a single client. Code
	 * that calls new gets a separate JedisFakeClient object, even for the same region.
	 */
	public static JedisClientFake getInstance() {
		return instance;
	}

	/**
	 * The count is whatever JedisFake.del reports, passed back unchanged. This class does no
	 * lookup first, so the result for a key that is already absent is decided by the store.
	 */
	@Override
	public Long del(String key) {
		return this.getJedisFack().del(key);
	}

	@Override
	public Long unlink(String key){
		return null;
	}

	/**
	 * Presence is decided entirely by the store. Nothing here checks expiry, so whether a key past
	 * its expiry still counts as present depends on JedisFake.
	 */
	@Override
	public Boolean exists(String key) {
		return this.getJedisFack().exists(key);
	}

	@Override
	public Long expire(String key, int second) {
		return this.getJedisFack().expire(key, second);
	}

	@Override
	public Long expire(String key, long seconds) {
		return this.getJedisFack().expire(key, seconds);
	}

	/**
	 * Reads through the store. For a key that was never set, the result is whatever JedisFake
	 * returns for an absent key; this method adds no default.
	 */
	@Override
	public String get(String key) {

		return this.getJedisFack().get(key);
	}

	/**
	 * Throws KDException carrying FakeErrorCode.redisFakeMethodNotImpl, so code that reaches
	 * getDel on this client fails at the call instead of receiving a value. The byte[] overload
	 * further down returns an empty array instead of throwing.
	 */
	@Override
	public String getDel(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Same failing behaviour as getDel. The GetExParams argument is never read.
	 */
	@Override
	public String getEx(String key, GetExParams getExParams) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The varargs names arrive as one array and are handed to the store as that array. A call with
	 * no names passes a zero-length array, and the count returned is the store's answer for that.
	 */
	@Override
	public Long hdel(String key, String... keys) {
		return this.getJedisFack().hdel(key, keys);
	}

	@Override
	public Boolean hexists(String key, String key2) {
		return this.getJedisFack().hexists(key, key2);
	}

	/**
	 * Reads one field through the store. The String and byte[] forms of hget each go to their own
	 * JedisFake overload.
	 */
	@Override
	public String hget(String key, String key2) {
		return this.getJedisFack().hget(key, key2);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return this.getJedisFack().hgetAll(key);
	}

	/**
	 * All three random-field reads on String keys (hrandfield twice and hrandfieldWithValues)
	 * throw KDException and never reach the store.
	 */
	@Override
	public String hrandfield(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<String> hrandfield(String key, long count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Map<String, String> hrandfieldWithValues(String key, long count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The field-name set comes straight from the store, with no copying or ordering applied here.
	 */
	@Override
	public Set<String> hkeys(String key) {
		return this.getJedisFack().hkeys(key);
	}

	/**
	 * The field count is computed by the store. This class neither caches nor adjusts it.
	 */
	@Override
	public Long hlen(String key) {
		return this.getJedisFack().hlen(key);
	}

	/**
	 * Forwards the key and the field array as one call. Building the result list, including what
	 * appears for a missing field, is left to JedisFake.
	 */
	@Override
	public List<String> hmget(String key, String... keys) {
		return this.getJedisFack().hmget(key, keys);
	}

	/**
	 * Writes the whole map in one forwarded call and returns the store's status string unchanged.
	 */
	@Override
	public String hmset(String key, Map<String, String> keyValues) {
		return this.getJedisFack().hmset(key, keyValues);
	}

	/**
	 * The single-field hset forwards to the store. The Map overload just below throws KDException,
	 * so multi-field writes through this client have to use hmset.
	 */
	@Override
	public Long hset(String key, String key2, String value) {
		return this.getJedisFack().hset(key, key2, value);
	}

	@Override
	public Long hset(String key, Map<String, String> keyValues) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Counter arithmetic for incr, incrBy, decr and decrBy is done entirely inside JedisFake. This
	 * class adds no parsing, range check or overflow handling of its own.
	 */
	@Override
	public Long incr(String key) {

		return this.getJedisFack().incr(key);
	}

	/**
	 * The pattern is passed to the store as given, and the store alone decides how patterns match
	 * keys.
	 */
	@Override
	public Set<String> keys(String key) {
		return this.getJedisFack().keys(key);
	}

	/**
	 * The index is forwarded without adjustment, so how negative indexes count from the tail is up
	 * to JedisFake.
	 */
	@Override
	public String lindex(String key, long index) {
		return this.getJedisFack().lindex(key, index);
	}

	public Long llen(String key) {
		return this.getJedisFack().llen(key);
	}

	/**
	 * Both bounds are forwarded unchanged. ltrim in this class relies on this method returning
	 * exactly the elements it keeps, so any change here also changes what ltrim leaves behind.
	 */
	@Override
	public List<String> lrange(String key, long index, long i) {
		return this.getJedisFack().lrange(key, index, i);
	}

	/**
	 * The numeric argument and the payload are passed through as given. How a positive, negative
	 * or zero value is treated is decided by JedisFake.lrem.
	 */
	@Override
	public Long lrem(String key, long length, String payload) {
		return this.getJedisFack().lrem(key, length, payload);
	}

	/**
	 * Replaces the element at index through the store and returns the store's status string
	 * unchanged.
	 */
	@Override
	public String lset(String key, long index, String value) {
		return this.getJedisFack().lset(key, index, value);
	}

	/**
	 * Appends all values in one store call. ltrim calls this method to rebuild a list after
	 * deleting it, so this forwarding also decides how ltrim's result is written back.
	 */
	@Override
	public Long rpush(String key, String... values) {
		return this.getJedisFack().rpush(key, values);
	}

	/**
	 * Adds all values in one forwarded call. How duplicates are counted in the returned Long is
	 * decided by the store.
	 */
	@Override
	public Long sadd(String key, String... values) {
		return this.getJedisFack().sadd(key, values);
	}

	/**
	 * Set size comes from the store. There is no separate count kept in this class.
	 */
	@Override
	public Long scard(String key) {
		return this.getJedisFack().scard(key);
	}

	/**
	 * Plain write with no expiry, forwarded to the store, which returns the status string.
	 */
	@Override
	public String set(String key, String value) {
		return this.getJedisFack().set(key, value);
	}

	@Override
	public String set(String key, String value, SetParams params) {

		return null;
	}

	/**
	 * Both setex overloads forward the seconds unchanged. The five-argument set below reaches the
	 * store through this int form.
	 */
	@Override
	public String setex(String key, int timeoutSeconds, String value) {
		return this.getJedisFack().setex(key, timeoutSeconds, value);
	}

	@Override
	public String setex(String key, long timeoutSeconds, String value) {
		return this.getJedisFack().setex(key, timeoutSeconds, value);
	}

	/**
	 * Returns the member set from the store as is. Membership checks through this client go
	 * through this set, because sismember throws.
	 */
	@Override
	public Set<String> smembers(String key) {

		return this.getJedisFack().smembers(key);
	}

	/**
	 * Removal of the given members is done by the store, and its count is returned unchanged.
	 */
	@Override
	public Long srem(String key, String... values) {

		return this.getJedisFack().srem(key, values);
	}

	/**
	 * Only the time argument is used: nxxx and expx are never read. For example, set(k, v, a, b,
	 * 60) becomes setex(k, 60, v), so v is stored with a 60-second expiry.
	 */
	@Override
	public String set(String key, String value, String nxxx, String expx,
			long time) {

		// Goes through this.setex rather than the store directly. The (int) cast selects the int
		// overload, which then calls JedisFake.setex(key, int, value).
		return this.setex(key, (int) time, value);
	}

	/**
	 * persist and type on String keys both throw KDException. This client provides no way to clear
	 * an expiry or ask for a key's type.
	 */
	@Override
	public Long persist(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String type(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Returns a new zero-length array for any key without consulting the store.
	 */
	@Override
	public byte[] dump(String key) {
		return new byte[0];
	}

	@Override
	public String restore(String key, int ttl, byte[] serializedValue) {
		return null;
	}

	@Override
	public String restore(String key, long ttl, byte[] serializedValue) {
		return null;
	}

	@Override
	public String restoreReplace(String key, int ttl, byte[] serializedValue) {
		return null;
	}

	@Override
	public String restoreReplace(String key, long ttl, byte[] serializedValue) {
		return null;
	}

	@Override
	public String restore(String key, long ttl, byte[] serializedValue, RestoreParams restoreParams) {
		return null;
	}

	@Override
	public Long pexpire(String key, long milliseconds) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Returns 1 for every call without consulting the store, and unixTime is not passed on
	 * anywhere. The byte[] overload of expireAt throws KDException instead.
	 */
	@Override
	public Long expireAt(String key, long unixTime) {
		return 1L;
	}

	@Override
	public Long pexpireAt(String key, long millisecondsTimestamp) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Time-to-live queries on String keys throw KDException. expire and setex are the only ways
	 * this client sets an expiry, and it cannot read one back.
	 */
	@Override
	public Long ttl(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The bit-level commands on String keys (setbit, getbit, setrange and getrange) all throw
	 * KDException.
	 */
	@Override
	public Boolean setbit(String key, long offset, boolean value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Boolean setbit(String key, long offset, String value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Boolean getbit(String key, long offset) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long setrange(String key, long offset, String value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String getrange(String key, long startOffset, long endOffset) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * getSet throws rather than combining get and set. Callers needing both must make the two
	 * calls themselves, without atomicity from this class.
	 */
	@Override
	public String getSet(String key, String value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Whether the key already exists, and so whether the write happens, is decided inside
	 * JedisFake.setnx. This method only forwards.
	 */
	@Override
	public Long setnx(String key, String value) {

		return this.getJedisFack().setnx(key, value);
	}

	/**
	 * Subtraction is done by the store with the given amount. There is no sign check here, so a
	 * negative amount is forwarded as is.
	 */
	@Override
	public Long decrBy(String key, long integer) {

		return this.getJedisFack().decrBy(key, integer);
	}

	@Override
	public Long decr(String key) {

		return this.getJedisFack().decr(key);
	}

	@Override
	public Long incrBy(String key, long integer) {

		return this.getJedisFack().incrBy(key, integer);
	}

	/**
	 * Floating-point increment on a plain String key throws KDException. The hash form
	 * hincrByFloat further down is forwarded to the store.
	 */
	@Override
	public Double incrByFloat(String key, double value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * append and substr on String keys throw KDException and leave the stored value as it was.
	 */
	@Override
	public Long append(String key, String value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String substr(String key, int start, int end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Field-level set-if-absent is decided inside the store, like setnx.
	 */
	@Override
	public Long hsetnx(String key, String field, String value) {

		return this.getJedisFack().hsetnx(key, field, value);
	}

	/**
	 * Adds value to the numeric field through the store, and the new total it reports is returned
	 * as is.
	 */
	@Override
	public Long hincrBy(String key, String field, long value) {

		return this.getJedisFack().hincrBy(key, field, value);
	}

	/**
	 * Returns the value list that the store builds. Its order relative to hkeys is not set by this
	 * class.
	 */
	@Override
	public List<String> hvals(String key) {

		return this.getJedisFack().hvals(key);
	}

	/**
	 * On String keys, only rpush and linsert add elements to a list through this client. lpush,
	 * lpushx and rpushx throw KDException.
	 */
	@Override
	public Long lpush(String key, String... string) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Trims by rebuilding: it reads the elements to keep, deletes the key, then pushes them back
	 * at the tail. It always returns "OK", whatever the store did.
	 */
	@Override
	public String ltrim(String key, long start, long end) {

		// lrange supplies the elements that survive. For example, if the store returns [b, c] for
		// a list [a, b, c, d] with bounds 1 and 2, those two become the whole new list.
		List<String> rang = lrange(key, start, end);
		// The array is sized from the list so that toArray fills it in place. Its order matches
		// lrange, which keeps the surviving elements in the same order when pushed back.
		String[] values = rang.toArray(new String[rang.size()]);
		synchronized (values) {
			// The delete must come before the push: without it, rpush would append the kept
			// elements to the old list, and [a, b, c, d] trimmed to [b, c] would become [a, b, c,
			// d, b, c].
			this.getJedisFack().del(key);
			// Uses this class's rpush, which forwards to the store, so the rebuilt list takes the
			// same write path as any other append.
			rpush(key, values);
		}
		// Fixed reply. Failures inside lrange, del or rpush can still escape as exceptions before
		// this point.
		return "OK";
	}

	/**
	 * Single-element pops from either end of a String-keyed list throw KDException. Reads have to
	 * use lindex or lrange, and removals lrem or ltrim.
	 */
	@Override
	public String lpop(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<String> lpop(String key, int count) {
		return null;
	}

	@Override
	public Long lpos(String key, String value) {
		return null;
	}

	@Override
	public Long lpos(String key, String value, LPosParams params) {
		return null;
	}

	@Override
	public List<Long> lpos(String key, String value, LPosParams params, long count) {
		return null;
	}

	@Override
	public String rpop(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<String> rpop(String key, int count) {
		return null;
	}

	/**
	 * Both spop overloads throw KDException, so sets lose members through this client only via
	 * srem.
	 */
	@Override
	public String spop(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> spop(String key, long count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Throws KDException. On String keys, membership can instead be tested on the set returned by
	 * smembers.
	 */
	@Override
	public Boolean sismember(String key, String member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Boolean> smismember(String key, String... members) {
		return null;
	}

	/**
	 * Random member selection on String keys throws KDException for both overloads.
	 */
	@Override
	public String srandmember(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<String> srandmember(String key, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * String length is not forwarded and throws KDException. A caller can take get(key) and
	 * measure the returned String instead.
	 */
	@Override
	public Long strlen(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * No sorted-set command on String keys, from here through zremrangeByLex, reaches the store.
	 * Each one either throws KDException with FakeErrorCode.redisFakeMethodNotImpl or returns null
	 * without reading its arguments.
	 */
	@Override
	public Long zadd(String key, double score, String member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zadd(String key, Map<String, Double> scoreMembers) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrange(String key, long start, long end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zrem(String key, String... member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double zincrby(String key, double score, String member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zrank(String key, String member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zrevrank(String key, String member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrevrange(String key, long start, long end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeWithScores(String key, long start, long end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeWithScores(String key, long start, long end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String zrandmember(String key) {
		return null;
	}

	@Override
	public Set<String> zrandmember(String key, long count) {
		return null;
	}

	@Override
	public Set<Tuple> zrandmemberWithScores(String key, long count) {
		return null;
	}

	@Override
	public Long zcard(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double zscore(String key, String member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Double> zmscore(String key, String... members) {
		return null;
	}

	@Override
	public Tuple zpopmax(String key) {
		return null;
	}

	@Override
	public Set<Tuple> zpopmax(String key, int count) {
		return null;
	}

	@Override
	public Tuple zpopmin(String key) {
		return null;
	}

	@Override
	public Set<Tuple> zpopmin(String key, int count) {
		return null;
	}

	/**
	 * Both sort overloads throw KDException. The SortingParams argument is never inspected.
	 */
	@Override
	public List<String> sort(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<String> sort(String key, SortingParams sortingParameters) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zcount(String key, double min, double max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zcount(String key, String min, String max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrangeByScore(String key, double min, double max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrangeByScore(String key, String min, String max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrevrangeByScore(String key, double max, double min) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrangeByScore(String key, double min, double max,
			int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrevrangeByScore(String key, String max, String min) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrangeByScore(String key, String min, String max,
			int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrevrangeByScore(String key, double max, double min,
			int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max,
			double min) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, double min,
			double max, int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrevrangeByScore(String key, String max, String min,
			int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, String max,
			String min) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, String min,
			String max, int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max,
			double min, int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, String max,
			String min, int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zremrangeByRank(String key, long start, long end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zremrangeByScore(String key, double start, double end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zremrangeByScore(String key, String start, String end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zlexcount(String key, String min, String max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrangeByLex(String key, String min, String max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrangeByLex(String key, String min, String max,
			int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrevrangeByLex(String key, String max, String min) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<String> zrevrangeByLex(String key, String max, String min,
			int offset, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zremrangeByLex(String key, String min, String max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Forwards the insert with where, a Jedis ListPosition that says whether value goes before or
	 * after pivot. The store returns the resulting count, which is passed back unchanged.
	 */
	@Override
	public Long linsert(String key, ListPosition where, String pivot, String value) {
		return this.getJedisFack().linsert(key, where, pivot, value);
	}

	@Override
	public Long lpushx(String key, String... string) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long rpushx(String key, String... string) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Blocking pops never wait here: the String forms with no timeout or an int timeout throw
	 * KDException, and the double-timeout forms return null at once. No thread is parked in either
	 * case.
	 */
	@Override
	public List<String> blpop(String arg) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<String> blpop(int timeout, String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public KeyedListElement blpop(double timeout, String key) {
		return null;
	}

	@Override
	public List<String> brpop(String arg) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<String> brpop(int timeout, String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public KeyedListElement brpop(double timeout, String key) {
		return null;
	}

	/**
	 * echo and move both throw KDException. There is no second database to move a key into, since
	 * select is ignored.
	 */
	@Override
	public String echo(String string) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long move(String key, int dbIndex) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Bit counting on String keys throws KDException for both the whole-value and the ranged
	 * overload.
	 */
	@Override
	public Long bitcount(String key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long bitcount(String key, long start, long end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Cursor-based scans on String keys throw KDException for every cursor type. Full hash or set
	 * contents are available through hgetAll, hkeys and smembers.
	 */
	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, int cursor) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<String> sscan(String key, int cursor) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<Tuple> zscan(String key, int cursor) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<String> sscan(String key, String cursor) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<Tuple> zscan(String key, String cursor) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * HyperLogLog adds throw KDException, while pfcount just below returns 0 for every key.
	 */
	@Override
	public Long pfadd(String key, String... elements) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Returns the primitive 0 regardless of key, without consulting the store.
	 */
	@Override
	public long pfcount(String key) {

		return 0;
	}

	/**
	 * The byte[] commands go to JedisFake's byte[] overloads. Whether a byte[] key and a String
	 * key with the same text hold the same entry is decided by the store; only ltrim(byte[])
	 * converts its key to a String first.
	 */
	@Override
	public String set(byte[] key, byte[] value) {

		return this.getJedisFack().set(key, value);
	}

	@Override
	public String set(byte[] key, byte[] value, SetParams params) {
		return null;
	}

	/**
	 * Unlike the five-argument String set, which turns into setex, the byte[] version throws
	 * KDException.
	 */
	@Override
	public String set(byte[] key, byte[] value, byte[] nxxx, byte[] expx,
			long time) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Reads through the store's byte[] overload, and its result is returned unchanged.
	 */
	@Override
	public byte[] get(byte[] key) {

		return this.getJedisFack().get(key);
	}

	/**
	 * Returns a new zero-length array without reading or deleting the key. The String getDel
	 * throws instead.
	 */
	@Override
	public byte[] getDel(byte[] key) {
		return new byte[0];
	}

	@Override
	public byte[] getEx(byte[] key, GetExParams getExParams) {
		return new byte[0];
	}

	/**
	 * Key presence for byte[] keys is decided by the store's byte[] overload.
	 */
	@Override
	public Boolean exists(byte[] key) {

		return this.getJedisFack().exists(key);
	}

	@Override
	public Long persist(byte[] key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String type(byte[] key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Like the String dump, it returns a fresh empty array for any key without consulting the
	 * store.
	 */
	@Override
	public byte[] dump(byte[] key) {
		return new byte[0];
	}

	@Override
	public String restore(byte[] key, int ttl, byte[] serializedValue) {
		return null;
	}

	@Override
	public String restore(byte[] key, long ttl, byte[] serializedValue) {
		return null;
	}

	@Override
	public String restoreReplace(byte[] key, int ttl, byte[] serializedValue) {
		return null;
	}

	@Override
	public String restoreReplace(byte[] key, long ttl, byte[] serializedValue) {
		return null;
	}

	@Override
	public String restore(byte[] key, long ttl, byte[] serializedValue, RestoreParams restoreParams) {
		return null;
	}

	/**
	 * Both byte[] expire overloads forward the seconds unchanged to the matching JedisFake
	 * overload.
	 */
	@Override
	public Long expire(byte[] key, int seconds) {

		return this.getJedisFack().expire(key, seconds);
	}

	@Override
	public Long expire(byte[] key, long seconds) {

		return this.getJedisFack().expire(key, seconds);
	}

	@Override
	public Long pexpire(byte[] key, long milliseconds) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Throws KDException, whereas the String expireAt returns 1 for every call.
	 */
	@Override
	public Long expireAt(byte[] key, long unixTime) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long pexpireAt(byte[] key, long millisecondsTimestamp) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The byte[] ttl throws KDException, so neither key form can read a remaining lifetime through
	 * this client.
	 */
	@Override
	public Long ttl(byte[] key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long pttl(byte[] key) {
		return null;
	}

	@Override
	public Long touch(byte[] key) {
		return null;
	}

	/**
	 * setbit, getbit, setrange and getrange on byte[] keys all throw KDException, like their
	 * String counterparts.
	 */
	@Override
	public Boolean setbit(byte[] key, long offset, boolean value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Boolean setbit(byte[] key, long offset, byte[] value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Boolean getbit(byte[] key, long offset) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long setrange(byte[] key, long offset, byte[] value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public byte[] getrange(byte[] key, long startOffset, long endOffset) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public byte[] getSet(byte[] key, byte[] value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * For byte[] keys, the set-if-absent check is likewise made inside the store.
	 */
	@Override
	public Long setnx(byte[] key, byte[] value) {

		return this.getJedisFack().setnx(key, value);
	}

	/**
	 * Both byte[] setex overloads forward seconds and value unchanged to the store.
	 */
	@Override
	public String setex(byte[] key, int seconds, byte[] value) {

		return this.getJedisFack().setex(key, seconds, value);
	}

	@Override
	public String setex(byte[] key, long seconds, byte[] value) {

		return this.getJedisFack().setex(key, seconds, value);
	}

	@Override
	public String psetex(byte[] key, long milliseconds, byte[] value) {
		return null;
	}

	/**
	 * The byte[] counter commands (decrBy, decr, incrBy, incr) forward to the store's byte[]
	 * overloads. Parsing the stored bytes as a number is left to JedisFake.
	 */
	@Override
	public Long decrBy(byte[] key, long integer) {

		return this.getJedisFack().decrBy(key, integer);
	}

	@Override
	public Long decr(byte[] key) {

		return this.getJedisFack().decr(key);
	}

	@Override
	public Long incrBy(byte[] key, long integer) {

		return this.getJedisFack().incrBy(key, integer);
	}

	/**
	 * Floating-point increment on a byte[] key throws KDException, like the String form.
	 */
	@Override
	public Double incrByFloat(byte[] key, double value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long incr(byte[] key) {

		return this.getJedisFack().incr(key);
	}

	@Override
	public Long append(byte[] key, byte[] value) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public byte[] substr(byte[] key, int start, int end) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Forwards a single-field write. As with String keys, the Map overload that follows throws
	 * KDException, so multi-field byte[] writes go through hmset.
	 */
	@Override
	public Long hset(byte[] key, byte[] field, byte[] value) {

		return this.getJedisFack().hset(key, field, value);
	}

	@Override
	public Long hset(byte[] key, Map<byte[], byte[]> keyValues) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {

		return this.getJedisFack().hget(key, field);
	}

	@Override
	public Long hsetnx(byte[] key, byte[] field, byte[] value) {

		return this.getJedisFack().hsetnx(key, field, value);
	}

	/**
	 * The map uses byte[] keys, and Java arrays compare by identity. Two distinct arrays holding
	 * the same bytes are therefore separate entries in a HashMap, and the map is passed to the
	 * store exactly as built.
	 */
	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> hash) {

		return this.getJedisFack().hmset(key, hash);
	}

	/**
	 * The field arrays go to the store as given. Matching them against stored fields is done by
	 * JedisFake, not by array equality here.
	 */
	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {

		return this.getJedisFack().hmget(key, fields);
	}

	/**
	 * Forwards the numeric field increment for byte[] keys and returns the store's new total.
	 */
	@Override
	public Long hincrBy(byte[] key, byte[] field, long value) {

		return this.getJedisFack().hincrBy(key, field, value);
	}

	/**
	 * Forwards to the store method spelled hincrbyfloat. The String overload further down uses the
	 * same call.
	 */
	@Override
	public Double hincrByFloat(byte[] key, byte[] field, double value) {

		return this.getJedisFack().hincrbyfloat(key, field, value);
	}

	@Override
	public Boolean hexists(byte[] key, byte[] field) {

		return this.getJedisFack().hexists(key, field);
	}

	/**
	 * The byte[] field arguments go to the store as one array, and the count it returns is passed
	 * back unchanged.
	 */
	@Override
	public Long hdel(byte[] key, byte[]... field) {

		return this.getJedisFack().hdel(key, field);
	}

	@Override
	public Long hlen(byte[] key) {

		return this.getJedisFack().hlen(key);
	}

	/**
	 * The elements are byte[] arrays. If the returned set relies on equals, as a HashSet does, a
	 * fresh array with the same bytes will not be found by contains.
	 */
	@Override
	public Set<byte[]> hkeys(byte[] key) {

		return this.getJedisFack().hkeys(key);
	}

	@Override
	public List<byte[]> hvals(byte[] key) {

		return this.getJedisFack().hvals(key);
	}

	/**
	 * Returned as given by the store. The same identity rule for byte[] keys applies to lookups a
	 * caller makes in this map.
	 */
	@Override
	public Map<byte[], byte[]> hgetAll(byte[] key) {

		return this.getJedisFack().hgetAll(key);
	}

	/**
	 * The three byte[] random-field reads throw KDException, like the String forms.
	 */
	@Override
	public byte[] hrandfield(byte[] key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> hrandfield(byte[] key, long count) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Map<byte[], byte[]> hrandfieldWithValues(byte[] key, long count) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Appends through the store's byte[] overload. Unlike ltrim(byte[]), it does not convert the
	 * key to a String.
	 */
	@Override
	public Long rpush(byte[] key, byte[]... args) {

		return this.getJedisFack().rpush(key, args);
	}

	@Override
	public Long lpush(byte[] key, byte[]... args) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long llen(byte[] key) {

		return this.getJedisFack().llen(key);
	}

	/**
	 * Forwards the bounds unchanged to the byte[] overload of lrange. ltrim(byte[]) does not use
	 * this method.
	 */
	@Override
	public List<byte[]> lrange(byte[] key, long start, long end) {

		return this.getJedisFack().lrange(key, start, end);
	}

	/**
	 * Decodes the key with SafeEncoder.encode, Jedis's UTF-8 conversion, and reuses the String
	 * ltrim. The whole trim therefore runs through the String-keyed lrange, del and rpush calls.
	 */
	@Override
	public String ltrim(byte[] key, long start, long end) {

		return this.ltrim(SafeEncoder.encode(key), start, end);
	}

	@Override
	public byte[] lindex(byte[] key, long index) {

		return this.getJedisFack().lindex(key, index);
	}

	/**
	 * Replaces one element through the store's byte[] overload and returns its status string.
	 */
	@Override
	public String lset(byte[] key, long index, byte[] value) {

		return this.getJedisFack().lset(key, index, value);
	}

	@Override
	public Long lrem(byte[] key, long count, byte[] value) {

		return this.getJedisFack().lrem(key, count, value);
	}

	/**
	 * Every pop and position lookup on byte[] lists throws KDException, including lpop and rpop
	 * with a count and all three lpos forms.
	 */
	@Override
	public byte[] lpop(byte[] key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> lpop(byte[] key, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long lpos(byte[] key, byte[] element){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long lpos(byte[] key, byte[] element, LPosParams params){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Long> lpos(byte[] key, byte[] element, LPosParams params, long count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public byte[] rpop(byte[] key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> rpop(byte[] key, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Adds members through the store's byte[] overload. Deduplication of equal byte contents is up
	 * to JedisFake.
	 */
	@Override
	public Long sadd(byte[] key, byte[]... member) {

		return this.getJedisFack().sadd(key, member);
	}

	/**
	 * Returns the store's set directly. Its byte[] elements are subject to the same identity rule
	 * as hkeys.
	 */
	@Override
	public Set<byte[]> smembers(byte[] key) {

		return this.getJedisFack().smembers(key);
	}

	/**
	 * Removes through the store's byte[] overload and returns its count unchanged.
	 */
	@Override
	public Long srem(byte[] key, byte[]... member) {

		return this.getJedisFack().srem(key, member);
	}

	/**
	 * spop, sismember and srandmember on byte[] keys throw KDException. smismember returns null
	 * without calling the store.
	 */
	@Override
	public byte[] spop(byte[] key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> spop(byte[] key, long count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long scard(byte[] key) {

		return this.getJedisFack().scard(key);
	}

	@Override
	public Boolean sismember(byte[] key, byte[] member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Boolean> smismember(byte[] key, byte[]... members){
		return null;
	}

	@Override
	public byte[] srandmember(byte[] key){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> srandmember(byte[] key, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long strlen(byte[] key){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * From here through zremrangeByLex, byte[] sorted-set commands throw KDException or return a
	 * fixed value without calling the store. zrandmember(byte[]) returns a new empty array rather
	 * than null.
	 */
	@Override
	public Long zadd(byte[] key, double score, byte[] member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zadd(byte[] key, Map<byte[], Double> scoreMembers){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrange(byte[] key, long start, long end){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zrem(byte[] key, byte[]... member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double zincrby(byte[] key, double score, byte[] member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zrank(byte[] key, byte[] member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zrevrank(byte[] key, byte[] member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrevrange(byte[] key, long start, long end){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeWithScores(byte[] key, long start, long end){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public byte[] zrandmember(byte[] key){
		return new byte[0];
	}

	@Override
	public Set<byte[]> zrandmember(byte[] key, long count){
		return null;
	}

	@Override
	public Set<Tuple> zrandmemberWithScores(byte[] key, long count){
		return null;
	}

	@Override
	public Long zcard(byte[] key){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double zscore(byte[] key, byte[] member) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Double> zmscore(byte[] key, byte[]... members){

		return null;
	}

	@Override
	public Tuple zpopmax(byte[] key){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zpopmax(byte[] key, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Tuple zpopmin(byte[] key){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zpopmin(byte[] key, int count) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> sort(byte[] key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> sort(byte[] key, SortingParams sortingParameters){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zcount(byte[] key, double min, double max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zcount(byte[] key, byte[] min, byte[] max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, double min, double max){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, double min, double max,
			int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max,
			int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min,
			int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max,
			double min){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min,
			double max, int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min,
			int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max,
			byte[] min){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min,
			byte[] max, int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max,
			double min, int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max,
			byte[] min, int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zremrangeByRank(byte[] key, long start, long end){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zremrangeByScore(byte[] key, double start, double end){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zremrangeByScore(byte[] key, byte[] start, byte[] end){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zlexcount(byte[] key, byte[] min, byte[] max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max,
			int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min,
			int offset, int count){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long zremrangeByLex(byte[] key, byte[] min, byte[] max) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Forwards the byte[] insert with the same ListPosition meaning as the String linsert.
	 */
	@Override
	public Long linsert(byte[] key, ListPosition where, byte[] pivot,
			byte[] value){

		return this.getJedisFack().linsert(key, where, pivot, value);
	}

	@Override
	public Long lpushx(byte[] key, byte[]... arg) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long rpushx(byte[] key, byte[]... arg) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Blocking pops on byte[] arguments throw KDException at once instead of waiting.
	 */
	@Override
	public List<byte[]> blpop(byte[] arg){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> brpop(byte[] arg){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Deletes through the store's byte[] overload and returns its count unchanged.
	 */
	@Override
	public Long del(byte[] key) {

		return this.getJedisFack().del(key);
	}

	/**
	 * Throws KDException; del(byte[]) is the way to remove a byte[] key through this client.
	 */
	@Override
	public Long unlink(byte[] key){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public byte[] echo(byte[] arg){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long move(byte[] key, int dbIndex) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long bitcount(byte[] key) {

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long bitcount(byte[] key, long start, long end){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The byte[] pfadd throws KDException, and the byte[] pfcount below returns 0 for every key.
	 */
	@Override
	public Long pfadd(byte[] key, byte[]... elements){

		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public long pfcount(byte[] key) {

		return 0;
	}

	/**
	 * Nothing to release: the client holds no connection, only a reference to the store, so it
	 * stays usable after close.
	 */
	@Override
	public void close() {

	}

	/**
	 * The database index is ignored. All later commands keep going to the store chosen by region
	 * in the constructor.
	 */
	@Override
	public void select(int db) {
	}

	/**
	 * bitfield, bitfieldReadonly and hstrlen on String keys throw KDException.
	 */
	@Override
	public List<Long> bitfield(String key, String... arguments) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Long> bitfieldReadonly(String key, String... arguments) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long hstrlen(String key, String field) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * None of the String-keyed stream commands, from here through xinfoConsumers, reaches the
	 * store. Each one throws KDException or returns a fixed value (null, or 0 for the XTrimParams
	 * xtrim).
	 */
	@Override
	public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash, long maxLen,
			boolean approximateLength) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public StreamEntryID xadd(String key, Map<String, String> hash, XAddParams params) {
		return null;
	}

	@Override
	public Long xlen(String key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end) {
		return null;
	}

	@Override
	public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start) {
		return null;
	}

	@Override
	public List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start, int count) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public long xack(String key, String group, StreamEntryID... ids) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String xgroupCreate(String key, String groupname, StreamEntryID id, boolean makeStream) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String xgroupSetID(String key, String groupname, StreamEntryID id) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public long xgroupDestroy(String key, String groupname) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long xgroupDelConsumer(String key, String groupname, String consumername) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public StreamPendingSummary xpending(String key, String groupName) {
		return null;
	}

	@Override
	public List<StreamPendingEntry> xpending(String key, String groupName, StreamEntryID start, StreamEntryID end,
			int count, String consumerName) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<StreamPendingEntry> xpending(String key, String groupName, XPendingParams params) {
		return null;
	}

	@Override
	public long xdel(String key, StreamEntryID... ids) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public long xtrim(String key, long maxLen, boolean approximateLength) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The return type is the primitive long, so this form returns 0 rather than null. The key and
	 * params are not read.
	 */
	@Override
	public long xtrim(String key, XTrimParams params) {
		return 0L;
	}

	@Override
	public List<StreamEntry> xclaim(String key, String groupname, String consumername, long minIdleTime,
			long newIdleTime, int retries, boolean force, StreamEntryID... ids) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<StreamEntry> xclaim(String key, String group, String consumername, long minIdleTime,
			XClaimParams params, StreamEntryID... ids) {
		return null;
	}

	@Override
	public List<StreamEntryID> xclaimJustId(String key, String group, String consumername, long minIdleTime,
			XClaimParams params, StreamEntryID... ids) {
		return null;
	}

	@Override
	public Map.Entry<StreamEntryID, List<StreamEntry>> xautoclaim(String key, String groupName, String consumerName,
			long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
		return null;
	}

	@Override
	public Map.Entry<StreamEntryID, List<StreamEntryID>> xautoclaimJustId(String key, String groupName, String consumerName,
			long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
		return null;
	}

	@Override
	public StreamInfo xinfoStream(String key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<StreamGroupInfo> xinfoGroup(String key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<StreamConsumersInfo> xinfoConsumers(String key, String group) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Computes nothing; it returns null for any pair of strings.
	 */
	@Override
	public LCSMatchResult strAlgoLCSStrings(String strA, String strB, StrAlgoLCSParams params) {
		return null;
	}

	/**
	 * Both bitpos overloads throw KDException.
	 */
	@Override
	public Long bitpos(String key, boolean value) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long bitpos(String key, boolean value, BitPosParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The String-keyed geo commands from here on throw KDException, except geoadd with
	 * GeoAddParams, which returns null. None of them store coordinates.
	 */
	@Override
	public Long geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long geoadd(String key, GeoAddParams params, Map<String, GeoCoordinate> memberCoordinateMap) {
		return null;
	}

	@Override
	public Long geoadd(String key, double longitude, double latitude, String member) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double geodist(String key, String member1, String member2) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double geodist(String key, String member1, String member2, GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<String> geohash(String key, String... members) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoCoordinate> geopos(String key, String... members) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius,
			GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius,
			GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit,
			GeoRadiusParam param) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius,
			GeoUnit unit, GeoRadiusParam param) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit,
			GeoRadiusParam param) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit,
			GeoRadiusParam param) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Forwards to the store method spelled hincrbyfloat, the same call the byte[] overload uses,
	 * and returns the new value it reports.
	 */
	@Override
	public Double hincrByFloat(String key, String field, double value) {
		return this.getJedisFack().hincrbyfloat(key, field, value);
	}

	/**
	 * The scan overloads that take ScanParams throw KDException just like the ones without, so
	 * match and count options are never looked at.
	 */
	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, ScanParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Millisecond expiry on String keys throws KDException here, while the byte[] psetex returns
	 * null. setex is the only expiring write that reaches the store.
	 */
	@Override
	public String psetex(String key, long milliseconds, String value) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long pttl(String key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long touch(String key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The options string is not parsed. This three-argument set throws KDException.
	 */
	@Override
	public String set(String key, String value, String options) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<String> sscan(String key, String cursor, ScanParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Sorted-set writes that take ZAddParams throw KDException, apart from zaddIncr, which returns
	 * null.
	 */
	@Override
	public Long zadd(String key, Map<String, Double> scoreMembers, ZAddParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double zaddIncr(String key, double score, String member, ZAddParams params) {
		return null;
	}

	@Override
	public Long zadd(String key, double score, String member, ZAddParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double zincrby(String key, double score, String member, ZIncrByParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<Tuple> zscan(String key, String cursor, ScanParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * bitfield, bitfieldReadonly and hstrlen on byte[] keys throw KDException, like the String
	 * forms.
	 */
	@Override
	public List<Long> bitfield(byte[] key, byte[]... arguments) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Long> bitfieldReadonly(byte[] key, byte[]... arguments) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long hstrlen(byte[] key, byte[] field) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * None of the byte[] stream commands, from here through xinfoConsumersBinary, calls the store.
	 * Each one throws KDException or returns null or an empty array.
	 */
	@Override
	public byte[] xadd(byte[] key, byte[] id, Map<byte[], byte[]> hash, long maxLen, boolean approximateLength) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Returns a new zero-length array as the entry id, without recording the hash.
	 */
	@Override
	public byte[] xadd(byte[] key, Map<byte[], byte[]> hash, XAddParams params) {
		return new byte[0];
	}

	@Override
	public Long xlen(byte[] key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end) {
		return null;
	}

	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end, long count) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end, int count) {
		return null;
	}

	@Override
	public List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start) {
		return null;
	}

	@Override
	public List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start, int count) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long xack(byte[] key, byte[] group, byte[]... ids) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String xgroupCreate(byte[] key, byte[] groupname, byte[] id, boolean makeStream) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public String xgroupSetID(byte[] key, byte[] groupname, byte[] id) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long xgroupDestroy(byte[] key, byte[] groupname) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long xgroupDelConsumer(byte[] key, byte[] groupname, byte[] consumername) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long xdel(byte[] key, byte[]... ids) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long xtrim(byte[] key, long maxLen, boolean approximate) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long xtrim(byte[] key, XTrimParams params) {
		return null;
	}

	@Override
	public Object xpending(byte[] key, byte[] groupName) {
		return null;
	}

	@Override
	public List<Object> xpending(byte[] key, byte[] groupName, byte[] start, byte[] end, int count, byte[] consumerName) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Object> xpending(byte[] key, byte[] groupName, XPendingParams params) {
		return null;
	}

	@Override
	public List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, long newIdleTime,
			int retries, boolean force, byte[][] ids) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, XClaimParams params,
			byte[]... ids) {
		return null;
	}

	@Override
	public List<byte[]> xclaimJustId(byte[] key, byte[] group, byte[] consumername, long minIdleTime,
			XClaimParams params, byte[]... ids) {
		return null;
	}

	@Override
	public List<Object> xautoclaim(byte[] key, byte[] groupName, byte[] consumerName, long minIdleTime, byte[] start,
			XAutoClaimParams params) {
		return null;
	}

	@Override
	public List<Object> xautoclaimJustId(byte[] key, byte[] groupName, byte[] consumerName, long minIdleTime,
			byte[] start, XAutoClaimParams params) {
		return null;
	}

	@Override
	public StreamInfo xinfoStream(byte[] key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Object xinfoStreamBinary(byte[] key) {
		return null;
	}

	@Override
	public List<StreamGroupInfo> xinfoGroup(byte[] key) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Object> xinfoGroupBinary(byte[] key) {
		return null;
	}

	@Override
	public List<StreamConsumersInfo> xinfoConsumers(byte[] key, byte[] group) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<Object> xinfoConsumersBinary(byte[] key, byte[] group) {
		return null;
	}

	@Override
	public LCSMatchResult strAlgoLCSStrings(byte[] strA, byte[] strB, StrAlgoLCSParams params) {
		return null;
	}

	/**
	 * The byte[] geo commands throw KDException, except the GeoAddParams geoadd, which returns
	 * null.
	 */
	@Override
	public Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Long geoadd(byte[] key, GeoAddParams params, Map<byte[], GeoCoordinate> memberCoordinateMap) {
		return null;
	}

	@Override
	public Long geoadd(byte[] key, double longitude, double latitude, byte[] member) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double geodist(byte[] key, byte[] member1, byte[] member2) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double geodist(byte[] key, byte[] member1, byte[] member2, GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<byte[]> geohash(byte[] key, byte[]... members) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoCoordinate> geopos(byte[] key, byte[]... members) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius,
			GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius,
			GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit,
			GeoRadiusParam param) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius,
			GeoUnit unit, GeoRadiusParam param) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit,
			GeoRadiusParam param) {	throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit,
			GeoRadiusParam param) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Both byte[] hscan overloads throw KDException, so full hash reads go through
	 * hgetAll(byte[]).
	 */
	@Override
	public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Throws KDException. The two-argument byte[] set is the plain write that reaches the store.
	 */
	@Override
	public String set(byte[] key, byte[] value, byte[] options) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<byte[]> sscan(byte[] key, byte[] cursor) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * The byte[] forms with ZAddParams or ZIncrByParams throw KDException, except zaddIncr, which
	 * returns null.
	 */
	@Override
	public Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double zaddIncr(byte[] key, double score, byte[] member, ZAddParams params) {
		return null;
	}

	@Override
	public Long zadd(byte[] key, double score, byte[] member, ZAddParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Both byte[] zscan overloads throw KDException, whatever the cursor.
	 */
	@Override
	public ScanResult<Tuple> zscan(byte[] key, byte[] cursor) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	/**
	 * Collections.emptyList() returns a shared immutable list, so a caller that tries to add to
	 * the result gets UnsupportedOperationException.
	 */
	@Override
	public List<Map> getRedisInfo(){
		return Collections.emptyList();
	}

	/**
	 * Returns the same immutable empty list whatever the entries count is.
	 */
	@Override
	public List<Slowlog> getLogs(long entries){
		return Collections.emptyList();
	}

	/**
	 * Reports 0 regardless of how many keys the store holds, because the store is never asked.
	 */
	@Override
	public Long dbSize() {
		return 0L;
	}


	/**
	 * Script evaluation throws KDException for both eval overloads. No script text or parameters
	 * are inspected.
	 */
	@Override
	public Object eval(String script, String key, List<String> paramList) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}

	@Override
	public Object eval(String script, int keyCount, String... params) {
		throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
	}
}
