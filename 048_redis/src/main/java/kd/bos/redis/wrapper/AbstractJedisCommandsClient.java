/*
 * Adapts one Jedis-style connection to the JedisClient interface by forwarding each command, in
 * text (String) and binary (byte[]) form, to the held object and returning its reply unchanged.
 * The type bound requires both JedisCommands and BinaryJedisCommands, so one field serves both key
 * forms. Only the last few methods do work of their own: the older set overloads build a SetParams
 * through CommonJedisClient.setParams, and the int-cursor scans turn the cursor into a string.
 * Subclasses supply the connection, and errors from the connection pass straight to the caller.
 */
package kd.bos.redis.wrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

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
import redis.clients.jedis.commands.BinaryJedisCommands;
import redis.clients.jedis.commands.JedisCommands;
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

/**
 * The commands that Jedis and ShardedJedis both take through JedisCommands and BinaryJedisCommands,
 * handed on unchanged to the wrapped connection.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractJedisCommandsClient<J extends JedisCommands & BinaryJedisCommands> implements JedisClient {

	/**
	 * Shared by every forwarded call and open to subclasses. This class never replaces or closes
	 * it, so the connection's lifetime belongs to whoever built the wrapper.
	 */
	protected final J jedis;

	/**
	 * The connection is taken as given and not checked for null, so a null here only fails on the
	 * first command.
	 */
	protected AbstractJedisCommandsClient(J jedis) {
		this.jedis = jedis;
	}

	/**
	 * The reply counts keys removed, which is 0 when the key was absent.
	 */
	@Override
	public Long del(String key) {
		return jedis.del(key);
	}

	/**
	 * Like del, except the server reclaims the value's memory in the background, so deleting a
	 * large value does not stall it.
	 */
	@Override
	public Long unlink(String key) {
		return jedis.unlink(key);
	}

	@Override
	public Boolean exists(String key) {
		return jedis.exists(key);
	}

	/**
	 * Both int and long overloads exist so callers holding either type compile against
	 * JedisClient, and each forwards to the matching overload. The reply is 1 when the timeout was
	 * set and 0 when the key does not exist.
	 */
	@Override
	public Long expire(String key, int second) {
		return jedis.expire(key, second);
	}

	@Override
	public Long expire(String key, long seconds) {
		return jedis.expire(key, seconds);
	}

	@Override
	public String get(String key) {
		return jedis.get(key);
	}

	/**
	 * Reads and deletes in one server command, so no other client sees the key between the two
	 * steps. The reply is null when the key was absent.
	 */
	@Override
	public String getDel(String key) {
		return jedis.getDel(key);
	}

	/**
	 * Returns the value while changing its expiry as getExParams asks, for example setting a new
	 * timeout or removing one.
	 */
	@Override
	public String getEx(String key, GetExParams getExParams) {
		return jedis.getEx(key, getExParams);
	}

	/**
	 * The varargs name hash fields, and the reply counts only the fields actually removed.
	 */
	@Override
	public Long hdel(String key, String... keys) {
		return jedis.hdel(key, keys);
	}

	@Override
	public Boolean hexists(String key, String key2) {
		return jedis.hexists(key, key2);
	}

	@Override
	public String hget(String key, String key2) {
		return jedis.hget(key, key2);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return jedis.hgetAll(key);
	}

	/**
	 * Without a count, the reply is one random field, or null for a missing key. In the count
	 * forms, a positive count gives distinct fields and a negative count may repeat fields.
	 */
	@Override
	public String hrandfield(String key) {
		return jedis.hrandfield(key);
	}

	@Override
	public List<String> hrandfield(String key, long count) {
		return jedis.hrandfield(key, count);
	}

	@Override
	public Map<String, String> hrandfieldWithValues(String key, long count) {
		return jedis.hrandfieldWithValues(key, count);
	}

	@Override
	public Set<String> hkeys(String key) {
		return jedis.hkeys(key);
	}

	@Override
	public Long hlen(String key) {
		return jedis.hlen(key);
	}

	@Override
	public List<String> hmget(String key, String... keys) {
		return jedis.hmget(key, keys);
	}

	/**
	 * Replies with a status string, not a count. Use hset with a Map to learn how many fields were
	 * new.
	 */
	@Override
	public String hmset(String key, Map<String, String> keyValues) {
		return jedis.hmset(key, keyValues);
	}

	@Override
	public Long hset(String key, String key2, String value) {
		return jedis.hset(key, key2, value);
	}

	@Override
	public Long hset(String key, Map<String, String> keyValues) {
		return jedis.hset(key, keyValues);
	}

	/**
	 * A missing key counts as 0, so the first incr returns 1. A value that is not an integer makes
	 * the server reply with an error.
	 */
	@Override
	public Long incr(String key) {
		return jedis.incr(key);
	}

	@Override
	public String lindex(String key, long index) {
		return jedis.lindex(key, index);
	}

	@Override
	public Long llen(String key) {
		return jedis.llen(key);
	}

	/**
	 * Both ends are inclusive and negative values count from the tail, so lrange(key, 0, -1) reads
	 * the whole list.
	 */
	@Override
	public List<String> lrange(String key, long index, long i) {
		return jedis.lrange(key, index, i);
	}

	/**
	 * The middle argument is the Redis count. A positive value removes that many matches from the
	 * head, a negative value removes from the tail, and 0 removes every match.
	 */
	@Override
	public Long lrem(String key, long length, String payload) {
		return jedis.lrem(key, length, payload);
	}

	/**
	 * The server replies with an error when the index is outside the list.
	 */
	@Override
	public String lset(String key, long index, String value) {
		return jedis.lset(key, index, value);
	}

	@Override
	public Long rpush(String key, String... values) {
		return jedis.rpush(key, values);
	}

	@Override
	public Long sadd(String key, String... values) {
		return jedis.sadd(key, values);
	}

	@Override
	public Long scard(String key) {
		return jedis.scard(key);
	}

	@Override
	public String set(String key, String value) {
		return jedis.set(key, value);
	}

	/**
	 * SetParams carries nx/xx and the timeout, so one round trip both sets the value and expires
	 * it.
	 */
	@Override
	public String set(String key, String value, SetParams params) {
		return jedis.set(key, value, params);
	}

	/**
	 * Sets the value and its timeout in seconds together. The int and long forms differ only in
	 * the Java type.
	 */
	@Override
	public String setex(String key, int timeoutSeconds, String value) {
		return jedis.setex(key, timeoutSeconds, value);
	}

	@Override
	public String setex(String key, long timeoutSeconds, String value) {
		return jedis.setex(key, timeoutSeconds, value);
	}

	@Override
	public Set<String> smembers(String key) {
		return jedis.smembers(key);
	}

	@Override
	public Long srem(String key, String... values) {
		return jedis.srem(key, values);
	}

	/**
	 * Removes the timeout so the key lives until deleted. The reply is 1 when a timeout was
	 * removed and 0 otherwise.
	 */
	@Override
	public Long persist(String key) {
		return jedis.persist(key);
	}

	@Override
	public String type(String key) {
		return jedis.type(key);
	}

	/**
	 * Returns the server's serialized form of the value, which restore accepts back. The reply is
	 * null for a missing key.
	 */
	@Override
	public byte[] dump(String key) {
		return jedis.dump(key);
	}

	/**
	 * A ttl of 0 creates the key with no expiry. Plain restore fails when the key already exists,
	 * while restoreReplace overwrites it.
	 */
	@Override
	public String restore(String key, int ttl, byte[] serializedValue) {
		return jedis.restore(key, ttl, serializedValue);
	}

	@Override
	public String restore(String key, long ttl, byte[] serializedValue) {
		return jedis.restore(key, ttl, serializedValue);
	}

	@Override
	public String restoreReplace(String key, int ttl, byte[] serializedValue) {
		return jedis.restoreReplace(key, ttl, serializedValue);
	}

	@Override
	public String restoreReplace(String key, long ttl, byte[] serializedValue) {
		return jedis.restoreReplace(key, ttl, serializedValue);
	}

	/**
	 * RestoreParams adds options such as replace or reading ttl as an absolute time.
	 */
	@Override
	public String restore(String key, long ttl, byte[] serializedValue, RestoreParams restoreParams) {
		return jedis.restore(key, ttl, serializedValue, restoreParams);
	}

	@Override
	public Long pexpire(String key, long milliseconds) {
		return jedis.pexpire(key, milliseconds);
	}

	/**
	 * Takes an absolute Unix time in seconds, where expire takes a span. pexpireAt takes
	 * milliseconds since the epoch.
	 */
	@Override
	public Long expireAt(String key, long unixTime) {
		return jedis.expireAt(key, unixTime);
	}

	@Override
	public Long pexpireAt(String key, long millisecondsTimestamp) {
		return jedis.pexpireAt(key, millisecondsTimestamp);
	}

	/**
	 * Returns the seconds left, -1 when the key has no timeout and -2 when the key does not exist.
	 */
	@Override
	public Long ttl(String key) {
		return jedis.ttl(key);
	}

	/**
	 * Returns the bit's previous value. The String overload takes the bit as text instead of a
	 * boolean.
	 */
	@Override
	public Boolean setbit(String key, long offset, boolean value) {
		return jedis.setbit(key, offset, value);
	}

	@Override
	public Boolean setbit(String key, long offset, String value) {
		return jedis.setbit(key, offset, value);
	}

	@Override
	public Boolean getbit(String key, long offset) {
		return jedis.getbit(key, offset);
	}

	@Override
	public Long setrange(String key, long offset, String value) {
		return jedis.setrange(key, offset, value);
	}

	/**
	 * Offsets are inclusive byte positions and may be negative, so (0, -1) returns the whole
	 * value.
	 */
	@Override
	public String getrange(String key, long startOffset, long endOffset) {
		return jedis.getrange(key, startOffset, endOffset);
	}

	@Override
	public String getSet(String key, String value) {
		return jedis.getSet(key, value);
	}

	/**
	 * Writes only when the key is absent, replying 1 when written and 0 when the key existed.
	 * Unlike set with SetParams, it cannot also set a timeout.
	 */
	@Override
	public Long setnx(String key, String value) {
		return jedis.setnx(key, value);
	}

	/**
	 * The argument named integer is the amount. A missing key counts as 0, so decrBy(key, 5) on a
	 * new key returns -5.
	 */
	@Override
	public Long decrBy(String key, long integer) {
		return jedis.decrBy(key, integer);
	}

	@Override
	public Long decr(String key) {
		return jedis.decr(key);
	}

	@Override
	public Long incrBy(String key, long integer) {
		return jedis.incrBy(key, integer);
	}

	/**
	 * Returns the new value as a Double, so 10.5 increased by 0.1 replies 10.6.
	 */
	@Override
	public Double incrByFloat(String key, double value) {
		return jedis.incrByFloat(key, value);
	}

	/**
	 * Returns the length after appending. A missing key is created, so appending "abc" to it
	 * returns 3.
	 */
	@Override
	public Long append(String key, String value) {
		return jedis.append(key, value);
	}

	/**
	 * Uses the same inclusive range rule as getrange.
	 */
	@Override
	public String substr(String key, int start, int end) {
		return jedis.substr(key, start, end);
	}

	/**
	 * Sets the field only when it is absent, replying 1 when written and 0 when the field existed.
	 */
	@Override
	public Long hsetnx(String key, String field, String value) {
		return jedis.hsetnx(key, field, value);
	}

	@Override
	public Long hincrBy(String key, String field, long value) {
		return jedis.hincrBy(key, field, value);
	}

	@Override
	public List<String> hvals(String key) {
		return jedis.hvals(key);
	}

	/**
	 * Values are pushed one after another at the head, so lpush(key, "a", "b") leaves b before a.
	 * The reply is the new length.
	 */
	@Override
	public Long lpush(String key, String... string) {
		return jedis.lpush(key, string);
	}

	/**
	 * Keeps the inclusive range and drops the rest. A start beyond the end empties the list and
	 * deletes the key.
	 */
	@Override
	public String ltrim(String key, long start, long end) {
		return jedis.ltrim(key, start, end);
	}

	@Override
	public String lpop(String key) {
		return jedis.lpop(key);
	}

	/**
	 * The count forms return up to count elements. The forms without a count return one element,
	 * or null for an empty list.
	 */
	@Override
	public List<String> lpop(String key, int count) {
		return jedis.lpop(key, count);
	}

	/**
	 * Returns the index of the first match, or null when the value is absent. LPosParams sets rank
	 * (which match to find, negative to search from the tail) and maxlen.
	 */
	@Override
	public Long lpos(String key, String value) {
		return jedis.lpos(key, value);
	}

	@Override
	public Long lpos(String key, String value, LPosParams params) {
		return jedis.lpos(key, value, params);
	}

	/**
	 * Returns up to count indexes. A count of 0 asks Redis for every match.
	 */
	@Override
	public List<Long> lpos(String key, String value, LPosParams params, long count) {
		return jedis.lpos(key, value, params, count);
	}

	@Override
	public String rpop(String key) {
		return jedis.rpop(key);
	}

	@Override
	public List<String> rpop(String key, int count) {
		return jedis.rpop(key, count);
	}

	@Override
	public String spop(String key) {
		return jedis.spop(key);
	}

	/**
	 * Removes and returns up to count random members, fewer when the set is smaller.
	 */
	@Override
	public Set<String> spop(String key, long count) {
		return jedis.spop(key, count);
	}

	@Override
	public Boolean sismember(String key, String member) {
		return jedis.sismember(key, member);
	}

	/**
	 * Gives one Boolean per member, in argument order, from a single round trip.
	 */
	@Override
	public List<Boolean> smismember(String key, String... members) {
		return jedis.smismember(key, members);
	}

	@Override
	public String srandmember(String key) {
		return jedis.srandmember(key);
	}

	/**
	 * A negative count may return the same member more than once, while a positive count returns
	 * distinct members.
	 */
	@Override
	public List<String> srandmember(String key, int count) {
		return jedis.srandmember(key, count);
	}

	@Override
	public Long strlen(String key) {
		return jedis.strlen(key);
	}

	/**
	 * The reply counts newly added members only, so changing an existing member's score returns 0.
	 */
	@Override
	public Long zadd(String key, double score, String member) {
		return jedis.zadd(key, score, member);
	}

	@Override
	public Long zadd(String key, Map<String, Double> scoreMembers) {
		return jedis.zadd(key, scoreMembers);
	}

	/**
	 * Ranks are inclusive and in ascending score order, so (0, -1) returns every member.
	 */
	@Override
	public Set<String> zrange(String key, long start, long end) {
		return jedis.zrange(key, start, end);
	}

	@Override
	public Long zrem(String key, String... member) {
		return jedis.zrem(key, member);
	}

	@Override
	public Double zincrby(String key, double score, String member) {
		return jedis.zincrby(key, score, member);
	}

	/**
	 * Gives the zero-based rank by ascending score, or null when the member is absent. zrevrank
	 * counts from the highest score instead.
	 */
	@Override
	public Long zrank(String key, String member) {
		return jedis.zrank(key, member);
	}

	@Override
	public Long zrevrank(String key, String member) {
		return jedis.zrevrank(key, member);
	}

	@Override
	public Set<String> zrevrange(String key, long start, long end) {
		return jedis.zrevrange(key, start, end);
	}

	@Override
	public Set<Tuple> zrangeWithScores(String key, long start, long end) {
		return jedis.zrangeWithScores(key, start, end);
	}

	@Override
	public Set<Tuple> zrevrangeWithScores(String key, long start, long end) {
		return jedis.zrevrangeWithScores(key, start, end);
	}

	@Override
	public String zrandmember(String key) {
		return jedis.zrandmember(key);
	}

	@Override
	public Set<String> zrandmember(String key, long count) {
		return jedis.zrandmember(key, count);
	}

	@Override
	public Set<Tuple> zrandmemberWithScores(String key, long count) {
		return jedis.zrandmemberWithScores(key, count);
	}

	@Override
	public Long zcard(String key) {
		return jedis.zcard(key);
	}

	@Override
	public Double zscore(String key, String member) {
		return jedis.zscore(key, member);
	}

	/**
	 * Gives scores in argument order, with null for each absent member.
	 */
	@Override
	public List<Double> zmscore(String key, String... members) {
		return jedis.zmscore(key, members);
	}

	/**
	 * Removes and returns the member with the highest score. zpopmin takes the lowest, and the
	 * count forms take up to count members.
	 */
	@Override
	public Tuple zpopmax(String key) {
		return jedis.zpopmax(key);
	}

	@Override
	public Set<Tuple> zpopmax(String key, int count) {
		return jedis.zpopmax(key, count);
	}

	@Override
	public Tuple zpopmin(String key) {
		return jedis.zpopmin(key);
	}

	@Override
	public Set<Tuple> zpopmin(String key, int count) {
		return jedis.zpopmin(key, count);
	}

	/**
	 * Sorts numerically by default, so elements that are not numbers make the server reply with an
	 * error unless SortingParams asks for alpha order.
	 */
	@Override
	public List<String> sort(String key) {
		return jedis.sort(key);
	}

	@Override
	public List<String> sort(String key, SortingParams sortingParameters) {
		return jedis.sort(key, sortingParameters);
	}

	/**
	 * The double form takes inclusive bounds. The String form also accepts "(" for an exclusive
	 * bound and "-inf" or "+inf", so ("(1", "5") counts scores above 1 up to 5.
	 */
	@Override
	public Long zcount(String key, double min, double max) {
		return jedis.zcount(key, min, max);
	}

	@Override
	public Long zcount(String key, String min, String max) {
		return jedis.zcount(key, min, max);
	}

	@Override
	public Set<String> zrangeByScore(String key, double min, double max) {
		return jedis.zrangeByScore(key, min, max);
	}

	@Override
	public Set<String> zrangeByScore(String key, String min, String max) {
		return jedis.zrangeByScore(key, min, max);
	}

	/**
	 * Takes max before min, the reverse of zrangeByScore. Passing the bounds in ascending order
	 * returns an empty set.
	 */
	@Override
	public Set<String> zrevrangeByScore(String key, double max, double min) {
		return jedis.zrevrangeByScore(key, max, min);
	}

	/**
	 * offset and count act as LIMIT: offset matches are skipped, then at most count are returned.
	 */
	@Override
	public Set<String> zrangeByScore(String key, double min, double max, int offset, int count) {
		return jedis.zrangeByScore(key, min, max, offset, count);
	}

	@Override
	public Set<String> zrevrangeByScore(String key, String max, String min) {
		return jedis.zrevrangeByScore(key, max, min);
	}

	@Override
	public Set<String> zrangeByScore(String key, String min, String max, int offset, int count) {
		return jedis.zrangeByScore(key, min, max, offset, count);
	}

	@Override
	public Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count) {
		return jedis.zrevrangeByScore(key, max, min, offset, count);
	}

	/**
	 * The WithScores forms return Tuple objects carrying both member and score, in the same order
	 * as the member-only forms.
	 */
	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max) {
		return jedis.zrangeByScoreWithScores(key, min, max);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min) {
		return jedis.zrevrangeByScoreWithScores(key, max, min);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max, int offset, int count) {
		return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
	}

	@Override
	public Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count) {
		return jedis.zrevrangeByScore(key, max, min, offset, count);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max) {
		return jedis.zrangeByScoreWithScores(key, min, max);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min) {
		return jedis.zrevrangeByScoreWithScores(key, max, min);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max, int offset, int count) {
		return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count) {
		return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min, int offset, int count) {
		return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
	}

	/**
	 * Ranks are inclusive and may be negative, so (0, -1) empties the set. The reply is the number
	 * of members removed.
	 */
	@Override
	public Long zremrangeByRank(String key, long start, long end) {
		return jedis.zremrangeByRank(key, start, end);
	}

	/**
	 * The parameters named start and end are the min and max scores. The String form allows
	 * exclusive "(" bounds.
	 */
	@Override
	public Long zremrangeByScore(String key, double start, double end) {
		return jedis.zremrangeByScore(key, start, end);
	}

	@Override
	public Long zremrangeByScore(String key, String start, String end) {
		return jedis.zremrangeByScore(key, start, end);
	}

	/**
	 * Each bound starts with "[" (inclusive) or "(" (exclusive), or is "-" or "+" for the ends.
	 * Lex order is only meaningful when all members share one score.
	 */
	@Override
	public Long zlexcount(String key, String min, String max) {
		return jedis.zlexcount(key, min, max);
	}

	@Override
	public Set<String> zrangeByLex(String key, String min, String max) {
		return jedis.zrangeByLex(key, min, max);
	}

	@Override
	public Set<String> zrangeByLex(String key, String min, String max, int offset, int count) {
		return jedis.zrangeByLex(key, min, max, offset, count);
	}

	/**
	 * Takes max before min, mirroring zrevrangeByScore.
	 */
	@Override
	public Set<String> zrevrangeByLex(String key, String max, String min) {
		return jedis.zrevrangeByLex(key, max, min);
	}

	@Override
	public Set<String> zrevrangeByLex(String key, String max, String min, int offset, int count) {
		return jedis.zrevrangeByLex(key, max, min, offset, count);
	}

	@Override
	public Long zremrangeByLex(String key, String min, String max) {
		return jedis.zremrangeByLex(key, min, max);
	}

	/**
	 * Inserts before or after the first element equal to pivot. The reply is the new length, -1
	 * when the pivot is absent and 0 when the key is missing.
	 */
	@Override
	public Long linsert(String key, ListPosition where, String pivot, String value) {
		return jedis.linsert(key, where, pivot, value);
	}

	/**
	 * Pushes only when the list already exists. For a missing key the reply is 0 and nothing is
	 * created.
	 */
	@Override
	public Long lpushx(String key, String... string) {
		return jedis.lpushx(key, string);
	}

	@Override
	public Long rpushx(String key, String... string) {
		return jedis.rpushx(key, string);
	}

	/**
	 * Blocks for up to timeout seconds, where 0 waits forever, and holds this connection for the
	 * whole wait. The int form returns key and value as a two-element list, the double form
	 * returns a KeyedListElement, and both return null on timeout.
	 */
	@Override
	public List<String> blpop(int timeout, String key) {
		return jedis.blpop(timeout, key);
	}

	@Override
	public KeyedListElement blpop(double timeout, String key) {
		return jedis.blpop(timeout, key);
	}

	@Override
	public List<String> brpop(int timeout, String key) {
		return jedis.brpop(timeout, key);
	}

	@Override
	public KeyedListElement brpop(double timeout, String key) {
		return jedis.brpop(timeout, key);
	}

	@Override
	public String echo(String string) {
		return jedis.echo(string);
	}

	/**
	 * Moves the key to database dbIndex. The reply is 0 when the key is missing there or already
	 * exists in the target.
	 */
	@Override
	public Long move(String key, int dbIndex) {
		return jedis.move(key, dbIndex);
	}

	/**
	 * The start and end form counts set bits within an inclusive byte range, not a bit range, so
	 * (0, 0) covers the first 8 bits.
	 */
	@Override
	public Long bitcount(String key) {
		return jedis.bitcount(key);
	}

	@Override
	public Long bitcount(String key, long start, long end) {
		return jedis.bitcount(key, start, end);
	}

	/**
	 * Start from cursor "0" and pass each returned cursor back in. The scan has finished when "0"
	 * comes back again, and a page may be empty while more remain.
	 */
	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) {
		return jedis.hscan(key, cursor);
	}

	@Override
	public ScanResult<String> sscan(String key, String cursor) {
		return jedis.sscan(key, cursor);
	}

	@Override
	public ScanResult<Tuple> zscan(String key, String cursor) {
		return jedis.zscan(key, cursor);
	}

	/**
	 * The reply is 1 when the estimated cardinality changed and 0 otherwise.
	 */
	@Override
	public Long pfadd(String key, String... elements) {
		return jedis.pfadd(key, elements);
	}

	/**
	 * Returns a primitive long, so unlike the Long methods it can never carry null. The count is
	 * an estimate.
	 */
	@Override
	public long pfcount(String key) {
		return jedis.pfcount(key);
	}

	/**
	 * The byte[] forms that follow mirror the String ones with raw keys and values, for data that
	 * is not text. Replies holding data come back as byte[].
	 */
	@Override
	public String set(byte[] key, byte[] value) {
		return jedis.set(key, value);
	}

	@Override
	public String set(byte[] key, byte[] value, SetParams params) {
		return jedis.set(key, value, params);
	}

	@Override
	public byte[] get(byte[] key) {
		return jedis.get(key);
	}

	/**
	 * Reads and deletes the raw value in one command, replying null for a missing key.
	 */
	@Override
	public byte[] getDel(byte[] key) {
		return jedis.getDel(key);
	}

	@Override
	public byte[] getEx(byte[] key, GetExParams getExParams) {
		return jedis.getEx(key, getExParams);
	}

	@Override
	public Boolean exists(byte[] key) {
		return jedis.exists(key);
	}

	@Override
	public Long persist(byte[] key) {
		return jedis.persist(key);
	}

	@Override
	public String type(byte[] key) {
		return jedis.type(key);
	}

	@Override
	public byte[] dump(byte[] key) {
		return jedis.dump(key);
	}

	/**
	 * Applies the same ttl and replace rules as the String restore forms.
	 */
	@Override
	public String restore(byte[] key, int ttl, byte[] serializedValue) {
		return jedis.restore(key, ttl, serializedValue);
	}

	@Override
	public String restore(byte[] key, long ttl, byte[] serializedValue) {
		return jedis.restore(key, ttl, serializedValue);
	}

	@Override
	public String restoreReplace(byte[] key, int ttl, byte[] serializedValue) {
		return jedis.restoreReplace(key, ttl, serializedValue);
	}

	@Override
	public String restoreReplace(byte[] key, long ttl, byte[] serializedValue) {
		return jedis.restoreReplace(key, ttl, serializedValue);
	}

	@Override
	public String restore(byte[] key, long ttl, byte[] serializedValue, RestoreParams restoreParams) {
		return jedis.restore(key, ttl, serializedValue, restoreParams);
	}

	@Override
	public Long expire(byte[] key, int seconds) {
		return jedis.expire(key, seconds);
	}

	@Override
	public Long expire(byte[] key, long seconds) {
		return jedis.expire(key, seconds);
	}

	@Override
	public Long pexpire(byte[] key, long milliseconds) {
		return jedis.pexpire(key, milliseconds);
	}

	@Override
	public Long expireAt(byte[] key, long unixTime) {
		return jedis.expireAt(key, unixTime);
	}

	@Override
	public Long pexpireAt(byte[] key, long millisecondsTimestamp) {
		return jedis.pexpireAt(key, millisecondsTimestamp);
	}

	@Override
	public Long ttl(byte[] key) {
		return jedis.ttl(key);
	}

	/**
	 * Gives milliseconds left, with -1 when the key has no timeout and -2 when it is missing.
	 */
	@Override
	public Long pttl(byte[] key) {
		return jedis.pttl(key);
	}

	/**
	 * Updates the key's last-access time without reading the value. The reply counts keys that
	 * exist.
	 */
	@Override
	public Long touch(byte[] key) {
		return jedis.touch(key);
	}

	@Override
	public Boolean setbit(byte[] key, long offset, boolean value) {
		return jedis.setbit(key, offset, value);
	}

	@Override
	public Boolean setbit(byte[] key, long offset, byte[] value) {
		return jedis.setbit(key, offset, value);
	}

	@Override
	public Boolean getbit(byte[] key, long offset) {
		return jedis.getbit(key, offset);
	}

	@Override
	public Long setrange(byte[] key, long offset, byte[] value) {
		return jedis.setrange(key, offset, value);
	}

	@Override
	public byte[] getrange(byte[] key, long startOffset, long endOffset) {
		return jedis.getrange(key, startOffset, endOffset);
	}

	@Override
	public byte[] getSet(byte[] key, byte[] value) {
		return jedis.getSet(key, value);
	}

	@Override
	public Long setnx(byte[] key, byte[] value) {
		return jedis.setnx(key, value);
	}

	@Override
	public String setex(byte[] key, int seconds, byte[] value) {
		return jedis.setex(key, seconds, value);
	}

	@Override
	public String setex(byte[] key, long seconds, byte[] value) {
		return jedis.setex(key, seconds, value);
	}

	/**
	 * Works like setex, but the timeout is in milliseconds.
	 */
	@Override
	public String psetex(byte[] key, long milliseconds, byte[] value) {
		return jedis.psetex(key, milliseconds, value);
	}

	@Override
	public Long decrBy(byte[] key, long integer) {
		return jedis.decrBy(key, integer);
	}

	@Override
	public Long decr(byte[] key) {
		return jedis.decr(key);
	}

	@Override
	public Long incrBy(byte[] key, long integer) {
		return jedis.incrBy(key, integer);
	}

	/**
	 * Returns the new value as a Double, just as the String form does.
	 */
	@Override
	public Double incrByFloat(byte[] key, double value) {
		return jedis.incrByFloat(key, value);
	}

	@Override
	public Long incr(byte[] key) {
		return jedis.incr(key);
	}

	@Override
	public Long append(byte[] key, byte[] value) {
		return jedis.append(key, value);
	}

	@Override
	public byte[] substr(byte[] key, int start, int end) {
		return jedis.substr(key, start, end);
	}

	@Override
	public Long hset(byte[] key, byte[] field, byte[] value) {
		return jedis.hset(key, field, value);
	}

	/**
	 * Writes every map entry in one command. The reply counts only fields that were new.
	 */
	@Override
	public Long hset(byte[] key, Map<byte[], byte[]> keyValues) {
		return jedis.hset(key, keyValues);
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {
		return jedis.hget(key, field);
	}

	@Override
	public Long hsetnx(byte[] key, byte[] field, byte[] value) {
		return jedis.hsetnx(key, field, value);
	}

	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return jedis.hmset(key, hash);
	}

	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		return jedis.hmget(key, fields);
	}

	@Override
	public Long hincrBy(byte[] key, byte[] field, long value) {
		return jedis.hincrBy(key, field, value);
	}

	/**
	 * Adds to a hash field as a float, treating a missing field as 0.
	 */
	@Override
	public Double hincrByFloat(byte[] key, byte[] field, double value) {
		return jedis.hincrByFloat(key, field, value);
	}

	@Override
	public Boolean hexists(byte[] key, byte[] field) {
		return jedis.hexists(key, field);
	}

	@Override
	public Long hdel(byte[] key, byte[]... field) {
		return jedis.hdel(key, field);
	}

	@Override
	public Long hlen(byte[] key) {
		return jedis.hlen(key);
	}

	@Override
	public Set<byte[]> hkeys(byte[] key) {
		return jedis.hkeys(key);
	}

	@Override
	public List<byte[]> hvals(byte[] key) {
		return jedis.hvals(key);
	}

	@Override
	public Map<byte[], byte[]> hgetAll(byte[] key) {
		return jedis.hgetAll(key);
	}

	@Override
	public byte[] hrandfield(byte[] key) {
		return jedis.hrandfield(key);
	}

	@Override
	public List<byte[]> hrandfield(byte[] key, long count) {
		return jedis.hrandfield(key, count);
	}

	@Override
	public Map<byte[], byte[]> hrandfieldWithValues(byte[] key, long count) {
		return jedis.hrandfieldWithValues(key, count);
	}

	/**
	 * Values go onto the tail in argument order. The reply is the new length.
	 */
	@Override
	public Long rpush(byte[] key, byte[]... args) {
		return jedis.rpush(key, args);
	}

	@Override
	public Long lpush(byte[] key, byte[]... args) {
		return jedis.lpush(key, args);
	}

	@Override
	public Long llen(byte[] key) {
		return jedis.llen(key);
	}

	@Override
	public List<byte[]> lrange(byte[] key, long start, long end) {
		return jedis.lrange(key, start, end);
	}

	@Override
	public String ltrim(byte[] key, long start, long end) {
		return jedis.ltrim(key, start, end);
	}

	@Override
	public byte[] lindex(byte[] key, long index) {
		return jedis.lindex(key, index);
	}

	@Override
	public String lset(byte[] key, long index, byte[] value) {
		return jedis.lset(key, index, value);
	}

	/**
	 * Follows the same count rule as the String lrem: positive from the head, negative from the
	 * tail, 0 for all.
	 */
	@Override
	public Long lrem(byte[] key, long count, byte[] value) {
		return jedis.lrem(key, count, value);
	}

	@Override
	public byte[] lpop(byte[] key) {
		return jedis.lpop(key);
	}

	@Override
	public List<byte[]> lpop(byte[] key, int count) {
		return jedis.lpop(key, count);
	}

	/**
	 * Returns the first matching index or null, and LPosParams works as in the String form.
	 */
	@Override
	public Long lpos(byte[] key, byte[] element) {
		return jedis.lpos(key, element);
	}

	@Override
	public Long lpos(byte[] key, byte[] element, LPosParams params) {
		return jedis.lpos(key, element, params);
	}

	@Override
	public List<Long> lpos(byte[] key, byte[] element, LPosParams params, long count) {
		return jedis.lpos(key, element, params, count);
	}

	@Override
	public byte[] rpop(byte[] key) {
		return jedis.rpop(key);
	}

	@Override
	public List<byte[]> rpop(byte[] key, int count) {
		return jedis.rpop(key, count);
	}

	@Override
	public Long sadd(byte[] key, byte[]... member) {
		return jedis.sadd(key, member);
	}

	@Override
	public Set<byte[]> smembers(byte[] key) {
		return jedis.smembers(key);
	}

	@Override
	public Long srem(byte[] key, byte[]... member) {
		return jedis.srem(key, member);
	}

	@Override
	public byte[] spop(byte[] key) {
		return jedis.spop(key);
	}

	/**
	 * Removes up to count random members and returns them.
	 */
	@Override
	public Set<byte[]> spop(byte[] key, long count) {
		return jedis.spop(key, count);
	}

	@Override
	public Long scard(byte[] key) {
		return jedis.scard(key);
	}

	@Override
	public Boolean sismember(byte[] key, byte[] member) {
		return jedis.sismember(key, member);
	}

	@Override
	public List<Boolean> smismember(byte[] key, byte[]... members) {
		return jedis.smismember(key, members);
	}

	@Override
	public byte[] srandmember(byte[] key) {
		return jedis.srandmember(key);
	}

	@Override
	public List<byte[]> srandmember(byte[] key, int count) {
		return jedis.srandmember(key, count);
	}

	@Override
	public Long strlen(byte[] key) {
		return jedis.strlen(key);
	}

	/**
	 * Counts only newly added members, as in the String form.
	 */
	@Override
	public Long zadd(byte[] key, double score, byte[] member) {
		return jedis.zadd(key, score, member);
	}

	@Override
	public Long zadd(byte[] key, Map<byte[], Double> scoreMembers) {
		return jedis.zadd(key, scoreMembers);
	}

	@Override
	public Set<byte[]> zrange(byte[] key, long start, long end) {
		return jedis.zrange(key, start, end);
	}

	@Override
	public Long zrem(byte[] key, byte[]... member) {
		return jedis.zrem(key, member);
	}

	@Override
	public Double zincrby(byte[] key, double score, byte[] member) {
		return jedis.zincrby(key, score, member);
	}

	@Override
	public Long zrank(byte[] key, byte[] member) {
		return jedis.zrank(key, member);
	}

	@Override
	public Long zrevrank(byte[] key, byte[] member) {
		return jedis.zrevrank(key, member);
	}

	@Override
	public Set<byte[]> zrevrange(byte[] key, long start, long end) {
		return jedis.zrevrange(key, start, end);
	}

	@Override
	public Set<Tuple> zrangeWithScores(byte[] key, long start, long end) {
		return jedis.zrangeWithScores(key, start, end);
	}

	@Override
	public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end) {
		return jedis.zrevrangeWithScores(key, start, end);
	}

	@Override
	public byte[] zrandmember(byte[] key) {
		return jedis.zrandmember(key);
	}

	@Override
	public Set<byte[]> zrandmember(byte[] key, long count) {
		return jedis.zrandmember(key, count);
	}

	@Override
	public Set<Tuple> zrandmemberWithScores(byte[] key, long count) {
		return jedis.zrandmemberWithScores(key, count);
	}

	@Override
	public Long zcard(byte[] key) {
		return jedis.zcard(key);
	}

	@Override
	public Double zscore(byte[] key, byte[] member) {
		return jedis.zscore(key, member);
	}

	@Override
	public List<Double> zmscore(byte[] key, byte[]... members) {
		return jedis.zmscore(key, members);
	}

	@Override
	public Tuple zpopmax(byte[] key) {
		return jedis.zpopmax(key);
	}

	@Override
	public Set<Tuple> zpopmax(byte[] key, int count) {
		return jedis.zpopmax(key, count);
	}

	@Override
	public Tuple zpopmin(byte[] key) {
		return jedis.zpopmin(key);
	}

	@Override
	public Set<Tuple> zpopmin(byte[] key, int count) {
		return jedis.zpopmin(key, count);
	}

	/**
	 * Sorts numerically unless SortingParams asks otherwise, as in the String sort.
	 */
	@Override
	public List<byte[]> sort(byte[] key) {
		return jedis.sort(key);
	}

	@Override
	public List<byte[]> sort(byte[] key, SortingParams sortingParameters) {
		return jedis.sort(key, sortingParameters);
	}

	@Override
	public Long zcount(byte[] key, double min, double max) {
		return jedis.zcount(key, min, max);
	}

	/**
	 * Byte bounds use the same text as the String form, such as "(1" or "-inf", encoded as bytes.
	 */
	@Override
	public Long zcount(byte[] key, byte[] min, byte[] max) {
		return jedis.zcount(key, min, max);
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, double min, double max) {
		return jedis.zrangeByScore(key, min, max);
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max) {
		return jedis.zrangeByScore(key, min, max);
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min) {
		return jedis.zrevrangeByScore(key, max, min);
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count) {
		return jedis.zrangeByScore(key, min, max, offset, count);
	}

	/**
	 * Takes max before min.
	 */
	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min) {
		return jedis.zrevrangeByScore(key, max, min);
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count) {
		return jedis.zrangeByScore(key, min, max, offset, count);
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count) {
		return jedis.zrevrangeByScore(key, max, min, offset, count);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max) {
		return jedis.zrangeByScoreWithScores(key, min, max);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min) {
		return jedis.zrevrangeByScoreWithScores(key, max, min);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count) {
		return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count) {
		return jedis.zrevrangeByScore(key, max, min, offset, count);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max) {
		return jedis.zrangeByScoreWithScores(key, min, max);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min) {
		return jedis.zrevrangeByScoreWithScores(key, max, min);
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count) {
		return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
		return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count) {
		return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
	}

	@Override
	public Long zremrangeByRank(byte[] key, long start, long end) {
		return jedis.zremrangeByRank(key, start, end);
	}

	@Override
	public Long zremrangeByScore(byte[] key, double start, double end) {
		return jedis.zremrangeByScore(key, start, end);
	}

	@Override
	public Long zremrangeByScore(byte[] key, byte[] start, byte[] end) {
		return jedis.zremrangeByScore(key, start, end);
	}

	/**
	 * Lex bounds follow the String form's "[", "(", "-" and "+" rules.
	 */
	@Override
	public Long zlexcount(byte[] key, byte[] min, byte[] max) {
		return jedis.zlexcount(key, min, max);
	}

	@Override
	public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max) {
		return jedis.zrangeByLex(key, min, max);
	}

	@Override
	public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max, int offset, int count) {
		return jedis.zrangeByLex(key, min, max, offset, count);
	}

	@Override
	public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min) {
		return jedis.zrevrangeByLex(key, max, min);
	}

	@Override
	public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min, int offset, int count) {
		return jedis.zrevrangeByLex(key, max, min, offset, count);
	}

	@Override
	public Long zremrangeByLex(byte[] key, byte[] min, byte[] max) {
		return jedis.zremrangeByLex(key, min, max);
	}

	/**
	 * Replies -1 when the pivot is absent, as in the String form.
	 */
	@Override
	public Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value) {
		return jedis.linsert(key, where, pivot, value);
	}

	@Override
	public Long lpushx(byte[] key, byte[]... arg) {
		return jedis.lpushx(key, arg);
	}

	@Override
	public Long rpushx(byte[] key, byte[]... arg) {
		return jedis.rpushx(key, arg);
	}

	/**
	 * The reply counts removed keys: 1 or 0 for this single key.
	 */
	@Override
	public Long del(byte[] key) {
		return jedis.del(key);
	}

	@Override
	public Long unlink(byte[] key) {
		return jedis.unlink(key);
	}

	/**
	 * Returns the argument as sent back by the server, which makes it usable as a round-trip
	 * check.
	 */
	@Override
	public byte[] echo(byte[] arg) {
		return jedis.echo(arg);
	}

	@Override
	public Long move(byte[] key, int dbIndex) {
		return jedis.move(key, dbIndex);
	}

	@Override
	public Long bitcount(byte[] key) {
		return jedis.bitcount(key);
	}

	@Override
	public Long bitcount(byte[] key, long start, long end) {
		return jedis.bitcount(key, start, end);
	}

	@Override
	public Long pfadd(byte[] key, byte[]... elements) {
		return jedis.pfadd(key, elements);
	}

	/**
	 * Returns an estimated count as a primitive long.
	 */
	@Override
	public long pfcount(byte[] key) {
		return jedis.pfcount(key);
	}

	/**
	 * Pass BITFIELD subcommands as separate strings, for example "GET", "u8", "0". The reply holds
	 * one entry per GET, SET or INCRBY, and the readonly form accepts only GET.
	 */
	@Override
	public List<Long> bitfield(String key, String... arguments) {
		return jedis.bitfield(key, arguments);
	}

	@Override
	public List<Long> bitfieldReadonly(String key, String... arguments) {
		return jedis.bitfieldReadonly(key, arguments);
	}

	/**
	 * Gives the length of a field's value, 0 when the field or key is missing.
	 */
	@Override
	public Long hstrlen(String key, String field) {
		return jedis.hstrlen(key, field);
	}

	/**
	 * Pass StreamEntryID.NEW_ENTRY as id to let the server choose it, and the reply is the id
	 * actually stored. With maxLen and approximateLength true, the stream is trimmed to about
	 * maxLen entries.
	 */
	@Override
	public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash) {
		return jedis.xadd(key, id, hash);
	}

	@Override
	public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash, long maxLen, boolean approximateLength) {
		return jedis.xadd(key, id, hash, maxLen, approximateLength);
	}

	/**
	 * XAddParams gathers the id and trimming options into one object.
	 */
	@Override
	public StreamEntryID xadd(String key, Map<String, String> hash, XAddParams params) {
		return jedis.xadd(key, hash, params);
	}

	@Override
	public Long xlen(String key) {
		return jedis.xlen(key);
	}

	/**
	 * Returns entries with ids in the inclusive range, oldest first. The count form caps how many.
	 */
	@Override
	public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end) {
		return jedis.xrange(key, start, end);
	}

	@Override
	public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count) {
		return jedis.xrange(key, start, end, count);
	}

	/**
	 * Takes end before start and returns entries newest first.
	 */
	@Override
	public List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start) {
		return jedis.xrevrange(key, end, start);
	}

	@Override
	public List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start, int count) {
		return jedis.xrevrange(key, end, start, count);
	}

	/**
	 * The reply counts ids actually acknowledged. Ids that are not pending add nothing.
	 */
	@Override
	public long xack(String key, String group, StreamEntryID... ids) {
		return jedis.xack(key, group, ids);
	}

	/**
	 * With makeStream true, a missing key gets an empty stream. Otherwise the server replies with
	 * an error for a missing key.
	 */
	@Override
	public String xgroupCreate(String key, String groupname, StreamEntryID id, boolean makeStream) {
		return jedis.xgroupCreate(key, groupname, id, makeStream);
	}

	@Override
	public String xgroupSetID(String key, String groupname, StreamEntryID id) {
		return jedis.xgroupSetID(key, groupname, id);
	}

	@Override
	public long xgroupDestroy(String key, String groupname) {
		return jedis.xgroupDestroy(key, groupname);
	}

	/**
	 * The reply is the number of pending entries the consumer still had, and those entries are
	 * dropped with it.
	 */
	@Override
	public Long xgroupDelConsumer(String key, String groupname, String consumername) {
		return jedis.xgroupDelConsumer(key, groupname, consumername);
	}

	/**
	 * Gives the summary form: total pending, lowest and highest id, and a count per consumer.
	 */
	@Override
	public StreamPendingSummary xpending(String key, String groupName) {
		return jedis.xpending(key, groupName);
	}

	/**
	 * Lists pending entries between start and end, up to count. consumerName restricts the list to
	 * one consumer.
	 */
	@Override
	public List<StreamPendingEntry> xpending(String key, String groupName, StreamEntryID start, StreamEntryID end, int count, String consumerName) {
		return jedis.xpending(key, groupName, start, end, count, consumerName);
	}

	@Override
	public List<StreamPendingEntry> xpending(String key, String groupName, XPendingParams params) {
		return jedis.xpending(key, groupName, params);
	}

	@Override
	public long xdel(String key, StreamEntryID... ids) {
		return jedis.xdel(key, ids);
	}

	/**
	 * With approximateLength true, the server may keep a few more than maxLen entries. The reply
	 * counts entries removed.
	 */
	@Override
	public long xtrim(String key, long maxLen, boolean approximateLength) {
		return jedis.xtrim(key, maxLen, approximateLength);
	}

	@Override
	public long xtrim(String key, XTrimParams params) {
		return jedis.xtrim(key, params);
	}

	/**
	 * Moves pending entries idle for at least minIdleTime milliseconds to consumername. force
	 * claims ids even when they are not pending, and xclaimJustId returns ids without bodies.
	 */
	@Override
	public List<StreamEntry> xclaim(String key, String groupname, String consumername, long minIdleTime, long newIdleTime, int retries, boolean force, StreamEntryID... ids) {
		return jedis.xclaim(key, groupname, consumername, minIdleTime, newIdleTime, retries, force, ids);
	}

	@Override
	public List<StreamEntry> xclaim(String key, String group, String consumername, long minIdleTime, XClaimParams params, StreamEntryID... ids) {
		return jedis.xclaim(key, group, consumername, minIdleTime, params, ids);
	}

	@Override
	public List<StreamEntryID> xclaimJustId(String key, String group, String consumername, long minIdleTime, XClaimParams params, StreamEntryID... ids) {
		return jedis.xclaimJustId(key, group, consumername, minIdleTime, params, ids);
	}

	/**
	 * Scans pending entries from start and claims those idle for at least minIdleTime. The
	 * returned entry's key is the start for the next call, with 0-0 when the scan is complete.
	 */
	@Override
	public Map.Entry<StreamEntryID, List<StreamEntry>> xautoclaim(String key, String groupName, String consumerName, long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
		return jedis.xautoclaim(key, groupName, consumerName, minIdleTime, start, params);
	}

	@Override
	public Map.Entry<StreamEntryID, List<StreamEntryID>> xautoclaimJustId(String key, String groupName, String consumerName, long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
		return jedis.xautoclaimJustId(key, groupName, consumerName, minIdleTime, start, params);
	}

	@Override
	public StreamInfo xinfoStream(String key) {
		return jedis.xinfoStream(key);
	}

	@Override
	public List<StreamGroupInfo> xinfoGroup(String key) {
		return jedis.xinfoGroup(key);
	}

	@Override
	public List<StreamConsumersInfo> xinfoConsumers(String key, String group) {
		return jedis.xinfoConsumers(key, group);
	}

	/**
	 * Compares the two strings themselves, not keys, to find their longest common subsequence.
	 * params ask for the length only or for match positions.
	 */
	@Override
	public LCSMatchResult strAlgoLCSStrings(String strA, String strB, StrAlgoLCSParams params) {
		return jedis.strAlgoLCSStrings(strA, strB, params);
	}

	/**
	 * Gives the position of the first bit equal to value. BitPosParams limits the byte range
	 * searched.
	 */
	@Override
	public Long bitpos(String key, boolean value) {
		return jedis.bitpos(key, value);
	}

	@Override
	public Long bitpos(String key, boolean value, BitPosParams params) {
		return jedis.bitpos(key, value, params);
	}

	/**
	 * The reply counts new members. GeoAddParams can limit the write to new or to existing
	 * members, or count changed members as well.
	 */
	@Override
	public Long geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap) {
		return jedis.geoadd(key, memberCoordinateMap);
	}

	@Override
	public Long geoadd(String key, GeoAddParams params, Map<String, GeoCoordinate> memberCoordinateMap) {
		return jedis.geoadd(key, params, memberCoordinateMap);
	}

	/**
	 * Longitude comes before latitude. The server rejects latitudes beyond about ±85.05, so
	 * swapped arguments fail or store another point.
	 */
	@Override
	public Long geoadd(String key, double longitude, double latitude, String member) {
		return jedis.geoadd(key, longitude, latitude, member);
	}

	/**
	 * Without a unit the distance is in meters. The reply is null when either member is missing.
	 */
	@Override
	public Double geodist(String key, String member1, String member2) {
		return jedis.geodist(key, member1, member2);
	}

	@Override
	public Double geodist(String key, String member1, String member2, GeoUnit unit) {
		return jedis.geodist(key, member1, member2, unit);
	}

	@Override
	public List<String> geohash(String key, String... members) {
		return jedis.geohash(key, members);
	}

	@Override
	public List<GeoCoordinate> geopos(String key, String... members) {
		return jedis.geopos(key, members);
	}

	/**
	 * The Readonly forms use the read-only command, which never stores results and so can be sent
	 * to replicas. GeoRadiusParam adds distance, coordinates, count or sort order.
	 */
	@Override
	public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit) {
		return jedis.georadius(key, longitude, latitude, radius, unit);
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit) {
		return jedis.georadiusReadonly(key, longitude, latitude, radius, unit);
	}

	@Override
	public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
		return jedis.georadius(key, longitude, latitude, radius, unit, param);
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
		return jedis.georadiusReadonly(key, longitude, latitude, radius, unit, param);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit) {
		return jedis.georadiusByMember(key, member, radius, unit);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit) {
		return jedis.georadiusByMemberReadonly(key, member, radius, unit);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit, GeoRadiusParam param) {
		return jedis.georadiusByMember(key, member, radius, unit, param);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit, GeoRadiusParam param) {
		return jedis.georadiusByMemberReadonly(key, member, radius, unit, param);
	}

	@Override
	public Double hincrByFloat(String key, String field, double value) {
		return jedis.hincrByFloat(key, field, value);
	}

	/**
	 * ScanParams passes match and count hints, and count only suggests a page size.
	 */
	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, ScanParams params) {
		return jedis.hscan(key, cursor, params);
	}

	@Override
	public String psetex(String key, long milliseconds, String value) {
		return jedis.psetex(key, milliseconds, value);
	}

	@Override
	public Long pttl(String key) {
		return jedis.pttl(key);
	}

	@Override
	public Long touch(String key) {
		return jedis.touch(key);
	}

	@Override
	public ScanResult<String> sscan(String key, String cursor, ScanParams params) {
		return jedis.sscan(key, cursor, params);
	}

	/**
	 * ZAddParams adds nx, xx or ch. With ch, the reply also counts members whose score changed.
	 */
	@Override
	public Long zadd(String key, Map<String, Double> scoreMembers, ZAddParams params) {
		return jedis.zadd(key, scoreMembers, params);
	}

	/**
	 * Adds score to the member under the ZAddParams conditions and returns the new score, or null
	 * when an nx or xx condition blocked the change.
	 */
	@Override
	public Double zaddIncr(String key, double score, String member, ZAddParams params) {
		return jedis.zaddIncr(key, score, member, params);
	}

	@Override
	public Long zadd(String key, double score, String member, ZAddParams params) {
		return jedis.zadd(key, score, member, params);
	}

	/**
	 * ZIncrByParams adds nx or xx conditions, and the result is null when a condition blocked the
	 * increment.
	 */
	@Override
	public Double zincrby(String key, double score, String member, ZIncrByParams params) {
		return jedis.zincrby(key, score, member, params);
	}

	@Override
	public ScanResult<Tuple> zscan(String key, String cursor, ScanParams params) {
		return jedis.zscan(key, cursor, params);
	}

	@Override
	public List<Long> bitfield(byte[] key, byte[]... arguments) {
		return jedis.bitfield(key, arguments);
	}

	@Override
	public List<Long> bitfieldReadonly(byte[] key, byte[]... arguments) {
		return jedis.bitfieldReadonly(key, arguments);
	}

	@Override
	public Long hstrlen(byte[] key, byte[] field) {
		return jedis.hstrlen(key, field);
	}

	/**
	 * The id is raw bytes, where "*" lets the server choose it. The reply is the stored id as
	 * bytes.
	 */
	@Override
	public byte[] xadd(byte[] key, byte[] id, Map<byte[], byte[]> hash, long maxLen, boolean approximateLength) {
		return jedis.xadd(key, id, hash, maxLen, approximateLength);
	}

	@Override
	public byte[] xadd(byte[] key, Map<byte[], byte[]> hash, XAddParams params) {
		return jedis.xadd(key, hash, params);
	}

	@Override
	public Long xlen(byte[] key) {
		return jedis.xlen(key);
	}

	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end) {
		return jedis.xrange(key, start, end);
	}

	/**
	 * Both long and int count overloads are offered and forwarded as given.
	 */
	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end, long count) {
		return jedis.xrange(key, start, end, count);
	}

	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end, int count) {
		return jedis.xrange(key, start, end, count);
	}

	@Override
	public List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start) {
		return jedis.xrevrange(key, end, start);
	}

	@Override
	public List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start, int count) {
		return jedis.xrevrange(key, end, start, count);
	}

	@Override
	public Long xack(byte[] key, byte[] group, byte[]... ids) {
		return jedis.xack(key, group, ids);
	}

	@Override
	public String xgroupCreate(byte[] key, byte[] groupname, byte[] id, boolean makeStream) {
		return jedis.xgroupCreate(key, groupname, id, makeStream);
	}

	@Override
	public String xgroupSetID(byte[] key, byte[] groupname, byte[] id) {
		return jedis.xgroupSetID(key, groupname, id);
	}

	@Override
	public Long xgroupDestroy(byte[] key, byte[] groupname) {
		return jedis.xgroupDestroy(key, groupname);
	}

	@Override
	public Long xgroupDelConsumer(byte[] key, byte[] groupname, byte[] consumername) {
		return jedis.xgroupDelConsumer(key, groupname, consumername);
	}

	@Override
	public Long xdel(byte[] key, byte[]... ids) {
		return jedis.xdel(key, ids);
	}

	@Override
	public Long xtrim(byte[] key, long maxLen, boolean approximate) {
		return jedis.xtrim(key, maxLen, approximate);
	}

	@Override
	public Long xtrim(byte[] key, XTrimParams params) {
		return jedis.xtrim(key, params);
	}

	/**
	 * Binary stream replies come back as raw protocol structures typed Object, not as
	 * StreamPendingSummary objects, so callers must unpack them.
	 */
	@Override
	public Object xpending(byte[] key, byte[] groupName) {
		return jedis.xpending(key, groupName);
	}

	@Override
	public List<Object> xpending(byte[] key, byte[] groupName, byte[] start, byte[] end, int count, byte[] consumerName) {
		return jedis.xpending(key, groupName, start, end, count, consumerName);
	}

	@Override
	public List<Object> xpending(byte[] key, byte[] groupName, XPendingParams params) {
		return jedis.xpending(key, groupName, params);
	}

	/**
	 * The ids arrive as a byte[][] here rather than varargs, but the call is passed on unchanged.
	 */
	@Override
	public List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, long newIdleTime, int retries, boolean force, byte[][] ids) {
		return jedis.xclaim(key, group, consumername, minIdleTime, newIdleTime, retries, force, ids);
	}

	@Override
	public List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, XClaimParams params, byte[]... ids) {
		return jedis.xclaim(key, group, consumername, minIdleTime, params, ids);
	}

	@Override
	public List<byte[]> xclaimJustId(byte[] key, byte[] group, byte[] consumername, long minIdleTime, XClaimParams params, byte[]... ids) {
		return jedis.xclaimJustId(key, group, consumername, minIdleTime, params, ids);
	}

	/**
	 * Returns the raw reply list instead of the String form's cursor-and-entries pair.
	 */
	@Override
	public List<Object> xautoclaim(byte[] key, byte[] groupName, byte[] consumerName, long minIdleTime, byte[] start, XAutoClaimParams params) {
		return jedis.xautoclaim(key, groupName, consumerName, minIdleTime, start, params);
	}

	@Override
	public List<Object> xautoclaimJustId(byte[] key, byte[] groupName, byte[] consumerName, long minIdleTime, byte[] start, XAutoClaimParams params) {
		return jedis.xautoclaimJustId(key, groupName, consumerName, minIdleTime, start, params);
	}

	@Override
	public StreamInfo xinfoStream(byte[] key) {
		return jedis.xinfoStream(key);
	}

	/**
	 * Returns the unparsed reply, while xinfoStream(byte[]) returns a parsed StreamInfo.
	 */
	@Override
	public Object xinfoStreamBinary(byte[] key) {
		return jedis.xinfoStreamBinary(key);
	}

	@Override
	public List<StreamGroupInfo> xinfoGroup(byte[] key) {
		return jedis.xinfoGroup(key);
	}

	@Override
	public List<Object> xinfoGroupBinary(byte[] key) {
		return jedis.xinfoGroupBinary(key);
	}

	@Override
	public List<StreamConsumersInfo> xinfoConsumers(byte[] key, byte[] group) {
		return jedis.xinfoConsumers(key, group);
	}

	@Override
	public List<Object> xinfoConsumersBinary(byte[] key, byte[] group) {
		return jedis.xinfoConsumersBinary(key, group);
	}

	/**
	 * Compares the two byte arrays themselves, not keys, just as the String form does.
	 */
	@Override
	public LCSMatchResult strAlgoLCSStrings(byte[] strA, byte[] strB, StrAlgoLCSParams params) {
		return jedis.strAlgoLCSStrings(strA, strB, params);
	}

	@Override
	public Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap) {
		return jedis.geoadd(key, memberCoordinateMap);
	}

	@Override
	public Long geoadd(byte[] key, GeoAddParams params, Map<byte[], GeoCoordinate> memberCoordinateMap) {
		return jedis.geoadd(key, params, memberCoordinateMap);
	}

	/**
	 * Takes longitude before latitude, as in the String form.
	 */
	@Override
	public Long geoadd(byte[] key, double longitude, double latitude, byte[] member) {
		return jedis.geoadd(key, longitude, latitude, member);
	}

	@Override
	public Double geodist(byte[] key, byte[] member1, byte[] member2) {
		return jedis.geodist(key, member1, member2);
	}

	@Override
	public Double geodist(byte[] key, byte[] member1, byte[] member2, GeoUnit unit) {
		return jedis.geodist(key, member1, member2, unit);
	}

	@Override
	public List<byte[]> geohash(byte[] key, byte[]... members) {
		return jedis.geohash(key, members);
	}

	@Override
	public List<GeoCoordinate> geopos(byte[] key, byte[]... members) {
		return jedis.geopos(key, members);
	}

	@Override
	public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
		return jedis.georadius(key, longitude, latitude, radius, unit);
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
		return jedis.georadiusReadonly(key, longitude, latitude, radius, unit);
	}

	@Override
	public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
		return jedis.georadius(key, longitude, latitude, radius, unit, param);
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
		return jedis.georadiusReadonly(key, longitude, latitude, radius, unit, param);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit) {
		return jedis.georadiusByMember(key, member, radius, unit);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit) {
		return jedis.georadiusByMemberReadonly(key, member, radius, unit);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam param) {
		return jedis.georadiusByMember(key, member, radius, unit, param);
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam param) {
		return jedis.georadiusByMemberReadonly(key, member, radius, unit, param);
	}

	/**
	 * A scan begins with the cursor bytes "0" and ends when "0" returns.
	 */
	@Override
	public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor) {
		return jedis.hscan(key, cursor);
	}

	@Override
	public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) {
		return jedis.hscan(key, cursor, params);
	}

	@Override
	public ScanResult<byte[]> sscan(byte[] key, byte[] cursor) {
		return jedis.sscan(key, cursor);
	}

	@Override
	public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
		return jedis.sscan(key, cursor, params);
	}

	@Override
	public Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params) {
		return jedis.zadd(key, scoreMembers, params);
	}

	/**
	 * Returns the new score, or null when a ZAddParams condition blocked the change.
	 */
	@Override
	public Double zaddIncr(byte[] key, double score, byte[] member, ZAddParams params) {
		return jedis.zaddIncr(key, score, member, params);
	}

	@Override
	public Long zadd(byte[] key, double score, byte[] member, ZAddParams params) {
		return jedis.zadd(key, score, member, params);
	}

	@Override
	public Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params) {
		return jedis.zincrby(key, score, member, params);
	}

	@Override
	public ScanResult<Tuple> zscan(byte[] key, byte[] cursor) {
		return jedis.zscan(key, cursor);
	}

	@Override
	public ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params) {
		return jedis.zscan(key, cursor, params);
	}

	/**
	 * Keeps the older five-argument set. The nxxx and expx words and time go through
	 * CommonJedisClient.setParams, and the resulting SetParams travels through the SetParams
	 * overload.
	 */
	@Override
	public String set(String key, String value, String nxxx, String expx, long time) {
		return jedis.set(key, value, CommonJedisClient.setParams(nxxx, expx, time));
	}

	@Override
	public String set(byte[] key, byte[] value, byte[] nxxx, byte[] expx, long time) {
		return jedis.set(key, value, CommonJedisClient.setParams(nxxx, expx, time));
	}

	/**
	 * Only options carries information. CommonJedisClient.setParams gets null for expx and 0 for
	 * time.
	 */
	@Override
	public String set(String key, String value, String options) {
		return jedis.set(key, value, CommonJedisClient.setParams(options, null, 0));
	}

	@Override
	public String set(byte[] key, byte[] value, byte[] options) {
		return jedis.set(key, value, CommonJedisClient.setParams(options, null, 0));
	}

	/**
	 * An int cursor becomes its decimal string, so 0 becomes "0". The String-cursor hscan then
	 * does the work, and the sscan and zscan forms below do the same.
	 */
	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, int cursor) {
		return jedis.hscan(key, String.valueOf(cursor));
	}

	@Override
	public ScanResult<String> sscan(String key, int cursor) {
		return jedis.sscan(key, String.valueOf(cursor));
	}

	@Override
	public ScanResult<Tuple> zscan(String key, int cursor) {
		return jedis.zscan(key, String.valueOf(cursor));
	}
}
