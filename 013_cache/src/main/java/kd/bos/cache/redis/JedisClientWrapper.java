/*
 * Each command method captures its arguments in a lambda and hands it to call, which is the only
 * place where the two modes differ; no command method touches the client directly. The queue is
 * guarded by its own monitor, so threads sharing one pipelined wrapper can append while another
 * thread drains it, and the results list keeps queue order. The closed flag makes releasing the
 * client happen at most once, whichever of close or syncAndReturn gets there first. Methods that
 * return a primitive long turn the null of a queued call into 0.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.function.Function;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import redis.clients.jedis.util.Slowlog;

import kd.bos.redis.JedisClient;

/**
 * JedisClient used by the Redis caches. In single mode each command runs at once on the wrapped
 * client and close() hands the client back. In pipelined mode commands are queued (each returns
 * null) and run in order by syncAndReturn(), which gives their results and hands the client back.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JedisClientWrapper implements JedisClient {

	// The one connection that every command runs on, in both modes; closeClient releases it.
	private final JedisClient jedisClient;
	// Fixed for the wrapper's whole life; a wrapper cannot switch between single and pipelined
	// mode after it is built.
	private final RedisMode mode;
	// Pending commands in arrival order; touched only under its own lock, and emptied by every
	// syncAndReturn, even one that fails.
	private final List<Function<JedisClient, Object>> commands = new ArrayList<>();
	// Volatile, so a close done on one thread is seen by isClosed on another; it is set before the
	// client is closed.
	private volatile boolean closed = false;

	public JedisClientWrapper(JedisClient jedisClient, RedisMode mode) {
		this.jedisClient = jedisClient;
		this.mode = mode;
	}

	public boolean isClosed() {
		return closed;
	}

	// The unchecked cast lets lambdas of any result type share one list, and their results come
	// back as Object from syncAndReturn. The queued path returns null, so the caller's typed
	// result is null until the sync.
	private <T> T call(Function<JedisClient, T> command) {
		if (RedisMode.pipelined == mode) {
			synchronized (commands) {
				commands.add((Function<JedisClient, Object>) command);
			}
			return null;
		}
		return command.apply(jedisClient);
	}

	/**
	 * Runs the queued commands in order and returns their results, then hands the client back.
	 */
	public List<Object> syncAndReturn() {
		// Results line up one to one with the queue: the nth queued command's result is at index
		// n, with null for commands such as select that return nothing. For example, set, get and
		// incr queued in that order give OK, the value and the new count.
		List<Object> results = new ArrayList<>();
		synchronized (commands) {
			// If a command throws, the loop stops, later commands never run, and the results so
			// far are lost with the exception; the finally block still clears the queue and
			// releases the client.
			try {
				for (Function<JedisClient, Object> command : commands) {
					results.add(command.apply(jedisClient));
				}
			} finally {
				commands.clear();
				// Releases the client in pipelined mode as well, so one sync ends this wrapper's
				// use of its client.
				closeClient();
			}
		}
		return results;
	}

	/**
	 * The shared pipelined wrapper stays open until syncAndReturn().
	 */
	@Override
	public void close() {
		// In pipelined mode close does nothing, so only syncAndReturn gives the client back.
		if (RedisMode.single == mode) {
			closeClient();
		}
	}

	private void closeClient() {
		// Makes a second release, such as close after a sync, a no-op for the wrapped client.
		if (!closed) {
			closed = true;
			jedisClient.close();
		}
	}

	@Override
	public Long del(String key) {
		// DEL returns the number of keys removed, here 0 or 1; when queued, the count arrives only
		// in the sync results.
		return call(c -> c.del(key));
	}

	@Override
	public Long unlink(String key) {
		// Like del, but the server frees the memory in the background; the count is the same 0 or
		// 1.
		return call(c -> c.unlink(key));
	}

	@Override
	public Boolean exists(String key) {
		// Boxed Boolean: in pipelined mode it is null, so unboxing it in a condition throws
		// NullPointerException.
		return call(c -> c.exists(key));
	}

	@Override
	public Long expire(String key, int second) {
		// Timeout in seconds; Redis answers 1 when it is set and 0 when the key is missing. The
		// int and long overloads differ only in the parameter type passed on.
		return call(c -> c.expire(key, second));
	}

	@Override
	public Long expire(String key, long seconds) {
		return call(c -> c.expire(key, seconds));
	}

	@Override
	public String get(String key) {
		// A missing key also gives null in single mode, so a null result alone cannot tell a
		// queued call from a miss; the mode decides.
		return call(c -> c.get(key));
	}

	@Override
	public String getDel(String key) {
		// Reads and deletes in one command; when queued, the key is still present until
		// syncAndReturn runs.
		return call(c -> c.getDel(key));
	}

	@Override
	public String getEx(String key, GetExParams getExParams) {
		// The params object is captured, not copied, so changing it before a sync changes the
		// queued command.
		return call(c -> c.getEx(key, getExParams));
	}

	@Override
	public Long hdel(String key, String... keys) {
		// The keys array is captured by reference; whatever it holds when the sync runs is what
		// gets deleted.
		return call(c -> c.hdel(key, keys));
	}

	@Override
	public Boolean hexists(String key, String key2) {
		// Whether the field exists in the hash at key; a queued call yields null, not false.
		return call(c -> c.hexists(key, key2));
	}

	@Override
	public String hget(String key, String key2) {
		// Null when the field or the hash is missing, and also when the call is queued.
		return call(c -> c.hget(key, key2));
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		// Redis answers an empty hash for a missing key, which differs from the null that a queued
		// call returns.
		return call(c -> c.hgetAll(key));
	}

	@Override
	public String hrandfield(String key) {
		// The random pick is made when the command runs, so for a queued call it happens during
		// the sync.
		return call(c -> c.hrandfield(key));
	}

	@Override
	public List<String> hrandfield(String key, long count) {
		// A positive count gives distinct fields, while a negative count allows repeats and
		// returns exactly that many.
		return call(c -> c.hrandfield(key, count));
	}

	@Override
	public Map<String, String> hrandfieldWithValues(String key, long count) {
		return call(c -> c.hrandfieldWithValues(key, count));
	}

	@Override
	public Set<String> hkeys(String key) {
		return call(c -> c.hkeys(key));
	}

	@Override
	public Long hlen(String key) {
		return call(c -> c.hlen(key));
	}

	@Override
	public List<String> hmget(String key, String... keys) {
		// Values come back in field order, with null for each missing field.
		return call(c -> c.hmget(key, keys));
	}

	@Override
	public String hmset(String key, Map<String, String> keyValues) {
		// The map is read when the lambda runs, so changing it after a queued call and before the
		// sync changes what is written.
		return call(c -> c.hmset(key, keyValues));
	}

	@Override
	public Long hset(String key, String key2, String value) {
		// Returns how many fields were new: 1 for a new field, 0 for an overwrite.
		return call(c -> c.hset(key, key2, value));
	}

	@Override
	public Long hset(String key, Map<String, String> keyValues) {
		return call(c -> c.hset(key, keyValues));
	}

	@Override
	public Long incr(String key) {
		// Queued increments still apply in queue order: two queued incr calls on 5 give 6 and 7 in
		// the sync list.
		return call(c -> c.incr(key));
	}

	@Override
	public Set<String> keys(String key) {
		// KEYS walks the whole keyspace in one command; key here is a glob pattern, such as
		// user:*.
		return call(c -> c.keys(key));
	}

	@Override
	public String lindex(String key, long index) {
		// A negative index counts from the tail: -1 is the last element.
		return call(c -> c.lindex(key, index));
	}

	@Override
	public Long llen(String key) {
		return call(c -> c.llen(key));
	}

	// The parameters named index and i are the inclusive start and end: 0 and -1 give the whole
	// list, 0 and 2 give three elements.
	@Override
	public List<String> lrange(String key, long index, long i) {
		return call(c -> c.lrange(key, index, i));
	}

	@Override
	public Long lrem(String key, long length, String payload) {
		// The parameter named length is the count: positive removes matches from the head,
		// negative from the tail, and 0 removes all of them.
		return call(c -> c.lrem(key, length, payload));
	}

	@Override
	public String lset(String key, long index, String value) {
		// Fails on the server when the index is out of range; in pipelined mode that failure ends
		// the whole sync.
		return call(c -> c.lset(key, index, value));
	}

	@Override
	public Long rpush(String key, String... values) {
		// Appends at the tail and returns the new length, for example 3 after pushing two values
		// onto a one-element list.
		return call(c -> c.rpush(key, values));
	}

	@Override
	public Long sadd(String key, String... values) {
		// Counts only members not already in the set: adding a, a and b to an empty set returns 2.
		return call(c -> c.sadd(key, values));
	}

	@Override
	public Long scard(String key) {
		return call(c -> c.scard(key));
	}

	@Override
	public String set(String key, String value) {
		// A plain SET overwrites any value and clears the key's timeout.
		return call(c -> c.set(key, value));
	}

	@Override
	public String set(String key, String value, SetParams params) {
		// SetParams carry NX or XX and the expiry; with NX on an existing key Redis replies null,
		// just like a queued call.
		return call(c -> c.set(key, value, params));
	}

	@Override
	public String setex(String key, int timeoutSeconds, String value) {
		// SET with expiry in seconds in one command; the int and long forms differ only in the
		// parameter type.
		return call(c -> c.setex(key, timeoutSeconds, value));
	}

	@Override
	public String setex(String key, long timeoutSeconds, String value) {
		return call(c -> c.setex(key, timeoutSeconds, value));
	}

	@Override
	public Set<String> smembers(String key) {
		return call(c -> c.smembers(key));
	}

	@Override
	public Long srem(String key, String... values) {
		// Returns how many of the given members were present and removed.
		return call(c -> c.srem(key, values));
	}

	@Override
	public String set(String key, String value, String nxxx, String expx, long time) {
		// Older five-argument form: nxxx is NX or XX, expx is EX or PX, and time is in the unit
		// that expx names.
		return call(c -> c.set(key, value, nxxx, expx, time));
	}

	@Override
	public Long persist(String key) {
		// Removes the timeout and returns 1 if one was removed, 0 if the key had none or is
		// missing.
		return call(c -> c.persist(key));
	}

	@Override
	public String type(String key) {
		// A type name such as string or hash, or none for a missing key.
		return call(c -> c.type(key));
	}

	@Override
	public byte[] dump(String key) {
		// The serialized value in Redis's own format, readable only by restore; null for a missing
		// key.
		return call(c -> c.dump(key));
	}

	@Override
	public String restore(String key, int ttl, byte[] serializedValue) {
		// ttl is in milliseconds and 0 means no expiry; the command fails if the key already
		// exists, unlike restoreReplace.
		return call(c -> c.restore(key, ttl, serializedValue));
	}

	@Override
	public String restore(String key, long ttl, byte[] serializedValue) {
		return call(c -> c.restore(key, ttl, serializedValue));
	}

	@Override
	public String restoreReplace(String key, int ttl, byte[] serializedValue) {
		// Same as restore, but overwrites an existing key instead of failing.
		return call(c -> c.restoreReplace(key, ttl, serializedValue));
	}

	@Override
	public String restoreReplace(String key, long ttl, byte[] serializedValue) {
		return call(c -> c.restoreReplace(key, ttl, serializedValue));
	}

	@Override
	public String restore(String key, long ttl, byte[] serializedValue, RestoreParams restoreParams) {
		// RestoreParams bundle the REPLACE and related options into one object, captured like any
		// other argument.
		return call(c -> c.restore(key, ttl, serializedValue, restoreParams));
	}

	@Override
	public Long pexpire(String key, long milliseconds) {
		// Millisecond version of expire.
		return call(c -> c.pexpire(key, milliseconds));
	}

	@Override
	public Long expireAt(String key, long unixTime) {
		// An absolute Unix time in seconds, not a duration.
		return call(c -> c.expireAt(key, unixTime));
	}

	@Override
	public Long pexpireAt(String key, long millisecondsTimestamp) {
		// An absolute Unix time in milliseconds.
		return call(c -> c.pexpireAt(key, millisecondsTimestamp));
	}

	@Override
	public Long ttl(String key) {
		// Seconds left, -1 when the key has no timeout, -2 when the key is missing.
		return call(c -> c.ttl(key));
	}

	@Override
	public Boolean setbit(String key, long offset, boolean value) {
		// Returns the bit's old value; the string grows with zero bytes when offset lies past its
		// end.
		return call(c -> c.setbit(key, offset, value));
	}

	@Override
	public Boolean setbit(String key, long offset, String value) {
		// Overload that takes the bit as text and passes it on unchanged.
		return call(c -> c.setbit(key, offset, value));
	}

	@Override
	public Boolean getbit(String key, long offset) {
		return call(c -> c.getbit(key, offset));
	}

	@Override
	public Long setrange(String key, long offset, String value) {
		// Overwrites from offset, padding with zero bytes if needed, and returns the new length.
		return call(c -> c.setrange(key, offset, value));
	}

	@Override
	public String getrange(String key, long startOffset, long endOffset) {
		// Inclusive byte offsets; negative offsets count from the end.
		return call(c -> c.getrange(key, startOffset, endOffset));
	}

	@Override
	public String getSet(String key, String value) {
		// Sets the new value and returns the old one in one command; the old value is lost to the
		// caller until the sync when queued.
		return call(c -> c.getSet(key, value));
	}

	@Override
	public Long setnx(String key, String value) {
		// 1 when the key was set, 0 when it already existed; when queued, neither is known until
		// the sync.
		return call(c -> c.setnx(key, value));
	}

	@Override
	public Long decrBy(String key, long integer) {
		// An error on the server if the value is not an integer; the decrement is applied as a
		// single command.
		return call(c -> c.decrBy(key, integer));
	}

	@Override
	public Long decr(String key) {
		return call(c -> c.decr(key));
	}

	@Override
	public Long incrBy(String key, long integer) {
		return call(c -> c.incrBy(key, integer));
	}

	@Override
	public Double incrByFloat(String key, double value) {
		// The reply is the new value after the float increment.
		return call(c -> c.incrByFloat(key, value));
	}

	@Override
	public Long append(String key, String value) {
		// Returns the new length of the string; appending to a missing key works like set.
		return call(c -> c.append(key, value));
	}

	@Override
	public String substr(String key, int start, int end) {
		// The same byte-range read as getrange, under its older name.
		return call(c -> c.substr(key, start, end));
	}

	@Override
	public Long hsetnx(String key, String field, String value) {
		// Sets the field only if it is absent: 1 when set, 0 when it already existed.
		return call(c -> c.hsetnx(key, field, value));
	}

	@Override
	public Long hincrBy(String key, String field, long value) {
		// A missing field starts from 0, so hincrBy by 3 on a new field gives 3.
		return call(c -> c.hincrBy(key, field, value));
	}

	@Override
	public List<String> hvals(String key) {
		return call(c -> c.hvals(key));
	}

	@Override
	public Long lpush(String key, String... string) {
		// Pushes the values one by one at the head, so pushing a then b leaves b first.
		return call(c -> c.lpush(key, string));
	}

	@Override
	public String ltrim(String key, long start, long end) {
		// Keeps only the inclusive range start to end; ltrim 0 99 caps the list at 100 elements.
		return call(c -> c.ltrim(key, start, end));
	}

	@Override
	public String lpop(String key) {
		// Null on an empty list, the same value a queued call returns.
		return call(c -> c.lpop(key));
	}

	@Override
	public List<String> lpop(String key, int count) {
		// Pops up to count elements from the head in one command.
		return call(c -> c.lpop(key, count));
	}

	@Override
	public Long lpos(String key, String value) {
		// Index of the first match, or null when the value is absent.
		return call(c -> c.lpos(key, value));
	}

	@Override
	public Long lpos(String key, String value, LPosParams params) {
		return call(c -> c.lpos(key, value, params));
	}

	@Override
	public List<Long> lpos(String key, String value, LPosParams params, long count) {
		// With a count, returns the indexes of up to count matches; a count of 0 returns all of
		// them.
		return call(c -> c.lpos(key, value, params, count));
	}

	@Override
	public String rpop(String key) {
		return call(c -> c.rpop(key));
	}

	@Override
	public List<String> rpop(String key, int count) {
		return call(c -> c.rpop(key, count));
	}

	@Override
	public String spop(String key) {
		// Removes a random member, chosen when the command runs, which for a queued call is during
		// the sync.
		return call(c -> c.spop(key));
	}

	@Override
	public Set<String> spop(String key, long count) {
		return call(c -> c.spop(key, count));
	}

	@Override
	public Boolean sismember(String key, String member) {
		return call(c -> c.sismember(key, member));
	}

	@Override
	public List<Boolean> smismember(String key, String... members) {
		// One Boolean per member, in argument order.
		return call(c -> c.smismember(key, members));
	}

	@Override
	public String srandmember(String key) {
		// Like spop, but leaves the set unchanged.
		return call(c -> c.srandmember(key));
	}

	@Override
	public List<String> srandmember(String key, int count) {
		return call(c -> c.srandmember(key, count));
	}

	@Override
	public Long strlen(String key) {
		return call(c -> c.strlen(key));
	}

	@Override
	public Long zadd(String key, double score, String member) {
		// Returns 1 for a new member and 0 when only its score changed.
		return call(c -> c.zadd(key, score, member));
	}

	@Override
	public Long zadd(String key, Map<String, Double> scoreMembers) {
		return call(c -> c.zadd(key, scoreMembers));
	}

	@Override
	public Set<String> zrange(String key, long start, long end) {
		// Inclusive 0-based ranks in ascending score order; 0 and -1 cover the whole sorted set.
		return call(c -> c.zrange(key, start, end));
	}

	@Override
	public Long zrem(String key, String... member) {
		return call(c -> c.zrem(key, member));
	}

	@Override
	public Double zincrby(String key, double score, String member) {
		return call(c -> c.zincrby(key, score, member));
	}

	@Override
	public Long zrank(String key, String member) {
		// 0-based rank by ascending score, or null when the member is absent.
		return call(c -> c.zrank(key, member));
	}

	@Override
	public Long zrevrank(String key, String member) {
		// Rank counted from the highest score, so the top member has rank 0.
		return call(c -> c.zrevrank(key, member));
	}

	@Override
	public Set<String> zrevrange(String key, long start, long end) {
		return call(c -> c.zrevrange(key, start, end));
	}

	@Override
	public Set<Tuple> zrangeWithScores(String key, long start, long end) {
		return call(c -> c.zrangeWithScores(key, start, end));
	}

	@Override
	public Set<Tuple> zrevrangeWithScores(String key, long start, long end) {
		return call(c -> c.zrevrangeWithScores(key, start, end));
	}

	@Override
	public String zrandmember(String key) {
		return call(c -> c.zrandmember(key));
	}

	@Override
	public Set<String> zrandmember(String key, long count) {
		return call(c -> c.zrandmember(key, count));
	}

	@Override
	public Set<Tuple> zrandmemberWithScores(String key, long count) {
		return call(c -> c.zrandmemberWithScores(key, count));
	}

	@Override
	public Long zcard(String key) {
		return call(c -> c.zcard(key));
	}

	@Override
	public Double zscore(String key, String member) {
		// The member's score, or null when the member is absent.
		return call(c -> c.zscore(key, member));
	}

	@Override
	public List<Double> zmscore(String key, String... members) {
		// One score per member, in argument order, with null for each member that is absent.
		return call(c -> c.zmscore(key, members));
	}

	@Override
	public Tuple zpopmax(String key) {
		// Pops the highest-scoring member; when queued, the member stays in the set until the
		// sync.
		return call(c -> c.zpopmax(key));
	}

	@Override
	public Set<Tuple> zpopmax(String key, int count) {
		return call(c -> c.zpopmax(key, count));
	}

	@Override
	public Tuple zpopmin(String key) {
		// Pops the lowest-scoring member, the mirror of zpopmax.
		return call(c -> c.zpopmin(key));
	}

	@Override
	public Set<Tuple> zpopmin(String key, int count) {
		return call(c -> c.zpopmin(key, count));
	}

	@Override
	public List<String> sort(String key) {
		// SORT on a list, set or sorted set; the default numeric ordering fails on non-numeric
		// elements unless ALPHA is set in the params.
		return call(c -> c.sort(key));
	}

	@Override
	public List<String> sort(String key, SortingParams sortingParameters) {
		return call(c -> c.sort(key, sortingParameters));
	}

	@Override
	public Long zcount(String key, double min, double max) {
		// An inclusive score range; the String overload accepts Redis range syntax such as (1 for
		// an exclusive bound, or -inf and +inf.
		return call(c -> c.zcount(key, min, max));
	}

	@Override
	public Long zcount(String key, String min, String max) {
		return call(c -> c.zcount(key, min, max));
	}

	@Override
	public Set<String> zrangeByScore(String key, double min, double max) {
		return call(c -> c.zrangeByScore(key, min, max));
	}

	@Override
	public Set<String> zrangeByScore(String key, String min, String max) {
		return call(c -> c.zrangeByScore(key, min, max));
	}

	@Override
	public Set<String> zrevrangeByScore(String key, double max, double min) {
		// max comes before min in the argument list and is passed through in that order.
		return call(c -> c.zrevrangeByScore(key, max, min));
	}

	@Override
	public Set<String> zrangeByScore(String key, double min, double max, int offset, int count) {
		// offset and count page within the score range, like LIMIT.
		return call(c -> c.zrangeByScore(key, min, max, offset, count));
	}

	@Override
	public Set<String> zrevrangeByScore(String key, String max, String min) {
		return call(c -> c.zrevrangeByScore(key, max, min));
	}

	@Override
	public Set<String> zrangeByScore(String key, String min, String max, int offset, int count) {
		return call(c -> c.zrangeByScore(key, min, max, offset, count));
	}

	@Override
	public Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count) {
		return call(c -> c.zrevrangeByScore(key, max, min, offset, count));
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max) {
		// Returns each member together with its score as Tuples, in ascending score order.
		return call(c -> c.zrangeByScoreWithScores(key, min, max));
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min) {
		return call(c -> c.zrevrangeByScoreWithScores(key, max, min));
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max, int offset, int count) {
		return call(c -> c.zrangeByScoreWithScores(key, min, max, offset, count));
	}

	@Override
	public Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count) {
		return call(c -> c.zrevrangeByScore(key, max, min, offset, count));
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max) {
		return call(c -> c.zrangeByScoreWithScores(key, min, max));
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min) {
		return call(c -> c.zrevrangeByScoreWithScores(key, max, min));
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max, int offset, int count) {
		return call(c -> c.zrangeByScoreWithScores(key, min, max, offset, count));
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count) {
		return call(c -> c.zrevrangeByScoreWithScores(key, max, min, offset, count));
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min, int offset, int count) {
		return call(c -> c.zrevrangeByScoreWithScores(key, max, min, offset, count));
	}

	@Override
	public Long zremrangeByRank(String key, long start, long end) {
		// Removes by inclusive rank range; 0 and -1 empty the whole sorted set.
		return call(c -> c.zremrangeByRank(key, start, end));
	}

	@Override
	public Long zremrangeByScore(String key, double start, double end) {
		return call(c -> c.zremrangeByScore(key, start, end));
	}

	@Override
	public Long zremrangeByScore(String key, String start, String end) {
		return call(c -> c.zremrangeByScore(key, start, end));
	}

	@Override
	public Long zlexcount(String key, String min, String max) {
		// Lex ranges need a [ or ( prefix, or - and + for open ends, and give meaningful results
		// only when all scores are equal.
		return call(c -> c.zlexcount(key, min, max));
	}

	@Override
	public Set<String> zrangeByLex(String key, String min, String max) {
		return call(c -> c.zrangeByLex(key, min, max));
	}

	@Override
	public Set<String> zrangeByLex(String key, String min, String max, int offset, int count) {
		return call(c -> c.zrangeByLex(key, min, max, offset, count));
	}

	@Override
	public Set<String> zrevrangeByLex(String key, String max, String min) {
		return call(c -> c.zrevrangeByLex(key, max, min));
	}

	@Override
	public Set<String> zrevrangeByLex(String key, String max, String min, int offset, int count) {
		return call(c -> c.zrevrangeByLex(key, max, min, offset, count));
	}

	@Override
	public Long zremrangeByLex(String key, String min, String max) {
		// Removes the members inside a lex range and returns how many were removed.
		return call(c -> c.zremrangeByLex(key, min, max));
	}

	@Override
	public Long linsert(String key, ListPosition where, String pivot, String value) {
		// Inserts before or after the first pivot match; returns -1 when the pivot is absent and 0
		// when the key is missing.
		return call(c -> c.linsert(key, where, pivot, value));
	}

	@Override
	public Long lpushx(String key, String... string) {
		// Pushes only if the list already exists and returns 0 otherwise.
		return call(c -> c.lpushx(key, string));
	}

	@Override
	public Long rpushx(String key, String... string) {
		return call(c -> c.rpushx(key, string));
	}

	@Override
	public List<String> blpop(String arg) {
		// Blocking pop; in pipelined mode it runs inside syncAndReturn while the commands lock is
		// held, so threads adding to the same wrapper wait until it returns.
		return call(c -> c.blpop(arg));
	}

	@Override
	public List<String> blpop(int timeout, String key) {
		// Timeout in seconds, with 0 meaning wait forever; the reply is the key and then the
		// value, or null on timeout.
		return call(c -> c.blpop(timeout, key));
	}

	@Override
	public KeyedListElement blpop(double timeout, String key) {
		// Timeout in fractional seconds; the KeyedListElement names the list the value came from.
		return call(c -> c.blpop(timeout, key));
	}

	@Override
	public List<String> brpop(String arg) {
		return call(c -> c.brpop(arg));
	}

	@Override
	public List<String> brpop(int timeout, String key) {
		// Tail-side twin of blpop, with the same blocking inside syncAndReturn when the call is
		// queued.
		return call(c -> c.brpop(timeout, key));
	}

	@Override
	public KeyedListElement brpop(double timeout, String key) {
		return call(c -> c.brpop(timeout, key));
	}

	@Override
	public String echo(String string) {
		return call(c -> c.echo(string));
	}

	@Override
	public Long move(String key, int dbIndex) {
		// Moves the key to database dbIndex; returns 0 when the key already exists there or is
		// missing here.
		return call(c -> c.move(key, dbIndex));
	}

	@Override
	public Long bitcount(String key) {
		return call(c -> c.bitcount(key));
	}

	@Override
	public Long bitcount(String key, long start, long end) {
		// start and end are inclusive byte offsets, not bit offsets.
		return call(c -> c.bitcount(key, start, end));
	}

	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, int cursor) {
		// One SCAN step: pass the cursor from the previous result and stop when it comes back as
		// 0. A queued call gives no cursor until the sync, so a scan loop cannot run in pipelined
		// mode.
		return call(c -> c.hscan(key, cursor));
	}

	@Override
	public ScanResult<String> sscan(String key, int cursor) {
		return call(c -> c.sscan(key, cursor));
	}

	@Override
	public ScanResult<Tuple> zscan(String key, int cursor) {
		return call(c -> c.zscan(key, cursor));
	}

	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) {
		return call(c -> c.hscan(key, cursor));
	}

	@Override
	public ScanResult<String> sscan(String key, String cursor) {
		return call(c -> c.sscan(key, cursor));
	}

	@Override
	public ScanResult<Tuple> zscan(String key, String cursor) {
		return call(c -> c.zscan(key, cursor));
	}

	@Override
	public Long pfadd(String key, String... elements) {
		// Returns 1 when the HyperLogLog's internal state changed, 0 when it did not.
		return call(c -> c.pfadd(key, elements));
	}

	@Override
	public long pfcount(String key) {
		// A queued call's null would throw on unboxing, so it becomes 0 here; in pipelined mode
		// that 0 is not a count, and the real count is in the sync results.
		Long r = call(c -> c.pfcount(key));
		return r == null ? 0L : r;
	}

	@Override
	public String set(byte[] key, byte[] value) {
		// The binary overloads below mirror the String ones; the byte arrays are captured by
		// reference, so they must not be reused as buffers before a queued command runs.
		return call(c -> c.set(key, value));
	}

	@Override
	public String set(byte[] key, byte[] value, SetParams params) {
		return call(c -> c.set(key, value, params));
	}

	@Override
	public String set(byte[] key, byte[] value, byte[] nxxx, byte[] expx, long time) {
		return call(c -> c.set(key, value, nxxx, expx, time));
	}

	@Override
	public byte[] get(byte[] key) {
		// The bytes come back exactly as stored, with no charset conversion.
		return call(c -> c.get(key));
	}

	@Override
	public byte[] getDel(byte[] key) {
		return call(c -> c.getDel(key));
	}

	@Override
	public byte[] getEx(byte[] key, GetExParams getExParams) {
		return call(c -> c.getEx(key, getExParams));
	}

	@Override
	public Boolean exists(byte[] key) {
		return call(c -> c.exists(key));
	}

	@Override
	public Long persist(byte[] key) {
		return call(c -> c.persist(key));
	}

	@Override
	public String type(byte[] key) {
		return call(c -> c.type(key));
	}

	@Override
	public byte[] dump(byte[] key) {
		return call(c -> c.dump(key));
	}

	@Override
	public String restore(byte[] key, int ttl, byte[] serializedValue) {
		// Binary-key form of restore, with the same millisecond ttl and the same failure on an
		// existing key.
		return call(c -> c.restore(key, ttl, serializedValue));
	}

	@Override
	public String restore(byte[] key, long ttl, byte[] serializedValue) {
		return call(c -> c.restore(key, ttl, serializedValue));
	}

	@Override
	public String restoreReplace(byte[] key, int ttl, byte[] serializedValue) {
		return call(c -> c.restoreReplace(key, ttl, serializedValue));
	}

	@Override
	public String restoreReplace(byte[] key, long ttl, byte[] serializedValue) {
		return call(c -> c.restoreReplace(key, ttl, serializedValue));
	}

	@Override
	public String restore(byte[] key, long ttl, byte[] serializedValue, RestoreParams restoreParams) {
		return call(c -> c.restore(key, ttl, serializedValue, restoreParams));
	}

	@Override
	public Long expire(byte[] key, int seconds) {
		return call(c -> c.expire(key, seconds));
	}

	@Override
	public Long expire(byte[] key, long seconds) {
		return call(c -> c.expire(key, seconds));
	}

	@Override
	public Long pexpire(byte[] key, long milliseconds) {
		return call(c -> c.pexpire(key, milliseconds));
	}

	@Override
	public Long expireAt(byte[] key, long unixTime) {
		return call(c -> c.expireAt(key, unixTime));
	}

	@Override
	public Long pexpireAt(byte[] key, long millisecondsTimestamp) {
		return call(c -> c.pexpireAt(key, millisecondsTimestamp));
	}

	@Override
	public Long ttl(byte[] key) {
		return call(c -> c.ttl(key));
	}

	@Override
	public Long pttl(byte[] key) {
		// Milliseconds left, with the same -1 and -2 codes as ttl.
		return call(c -> c.pttl(key));
	}

	@Override
	public Long touch(byte[] key) {
		// Updates the last access time and returns how many keys existed, here 0 or 1.
		return call(c -> c.touch(key));
	}

	@Override
	public Boolean setbit(byte[] key, long offset, boolean value) {
		return call(c -> c.setbit(key, offset, value));
	}

	@Override
	public Boolean setbit(byte[] key, long offset, byte[] value) {
		// Overload that takes the bit value as bytes and passes it on unchanged.
		return call(c -> c.setbit(key, offset, value));
	}

	@Override
	public Boolean getbit(byte[] key, long offset) {
		return call(c -> c.getbit(key, offset));
	}

	@Override
	public Long setrange(byte[] key, long offset, byte[] value) {
		return call(c -> c.setrange(key, offset, value));
	}

	@Override
	public byte[] getrange(byte[] key, long startOffset, long endOffset) {
		// Inclusive byte offsets, the same as the String form, but the slice comes back as raw
		// bytes.
		return call(c -> c.getrange(key, startOffset, endOffset));
	}

	@Override
	public byte[] getSet(byte[] key, byte[] value) {
		return call(c -> c.getSet(key, value));
	}

	@Override
	public Long setnx(byte[] key, byte[] value) {
		return call(c -> c.setnx(key, value));
	}

	@Override
	public String setex(byte[] key, int seconds, byte[] value) {
		return call(c -> c.setex(key, seconds, value));
	}

	@Override
	public String setex(byte[] key, long seconds, byte[] value) {
		return call(c -> c.setex(key, seconds, value));
	}

	@Override
	public String psetex(byte[] key, long milliseconds, byte[] value) {
		// SET with expiry in milliseconds in one command.
		return call(c -> c.psetex(key, milliseconds, value));
	}

	@Override
	public Long decrBy(byte[] key, long integer) {
		return call(c -> c.decrBy(key, integer));
	}

	@Override
	public Long decr(byte[] key) {
		return call(c -> c.decr(key));
	}

	@Override
	public Long incrBy(byte[] key, long integer) {
		return call(c -> c.incrBy(key, integer));
	}

	// Float increments are stored as text; the reply is the new value.
	@Override
	public Double incrByFloat(byte[] key, double value) {
		return call(c -> c.incrByFloat(key, value));
	}

	@Override
	public Long incr(byte[] key) {
		return call(c -> c.incr(key));
	}

	@Override
	public Long append(byte[] key, byte[] value) {
		return call(c -> c.append(key, value));
	}

	@Override
	public byte[] substr(byte[] key, int start, int end) {
		return call(c -> c.substr(key, start, end));
	}

	@Override
	public Long hset(byte[] key, byte[] field, byte[] value) {
		return call(c -> c.hset(key, field, value));
	}

	@Override
	public Long hset(byte[] key, Map<byte[], byte[]> keyValues) {
		// A byte[] key in a Java map compares by identity, so a caller cannot find an entry again
		// with a fresh array holding the same bytes.
		return call(c -> c.hset(key, keyValues));
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {
		return call(c -> c.hget(key, field));
	}

	@Override
	public Long hsetnx(byte[] key, byte[] field, byte[] value) {
		return call(c -> c.hsetnx(key, field, value));
	}

	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return call(c -> c.hmset(key, hash));
	}

	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		// Values come back in field order, with null for each missing field, the same as the
		// String form.
		return call(c -> c.hmget(key, fields));
	}

	@Override
	public Long hincrBy(byte[] key, byte[] field, long value) {
		return call(c -> c.hincrBy(key, field, value));
	}

	@Override
	public Double hincrByFloat(byte[] key, byte[] field, double value) {
		return call(c -> c.hincrByFloat(key, field, value));
	}

	@Override
	public Boolean hexists(byte[] key, byte[] field) {
		return call(c -> c.hexists(key, field));
	}

	@Override
	public Long hdel(byte[] key, byte[]... field) {
		return call(c -> c.hdel(key, field));
	}

	@Override
	public Long hlen(byte[] key) {
		return call(c -> c.hlen(key));
	}

	@Override
	public Set<byte[]> hkeys(byte[] key) {
		// A Set of byte[] compares arrays by identity, so contains with a fresh array holding the
		// same bytes is false.
		return call(c -> c.hkeys(key));
	}

	@Override
	public List<byte[]> hvals(byte[] key) {
		return call(c -> c.hvals(key));
	}

	@Override
	public Map<byte[], byte[]> hgetAll(byte[] key) {
		// The returned map has byte[] keys, so look-ups by a new array miss; iterate its entries
		// instead.
		return call(c -> c.hgetAll(key));
	}

	@Override
	public byte[] hrandfield(byte[] key) {
		return call(c -> c.hrandfield(key));
	}

	@Override
	public List<byte[]> hrandfield(byte[] key, long count) {
		return call(c -> c.hrandfield(key, count));
	}

	@Override
	public Map<byte[], byte[]> hrandfieldWithValues(byte[] key, long count) {
		return call(c -> c.hrandfieldWithValues(key, count));
	}

	@Override
	public Long rpush(byte[] key, byte[]... args) {
		return call(c -> c.rpush(key, args));
	}

	@Override
	public Long lpush(byte[] key, byte[]... args) {
		return call(c -> c.lpush(key, args));
	}

	@Override
	public Long llen(byte[] key) {
		return call(c -> c.llen(key));
	}

	@Override
	public List<byte[]> lrange(byte[] key, long start, long end) {
		// Inclusive start and end, the same as the String form, with elements returned as raw
		// bytes.
		return call(c -> c.lrange(key, start, end));
	}

	@Override
	public String ltrim(byte[] key, long start, long end) {
		return call(c -> c.ltrim(key, start, end));
	}

	@Override
	public byte[] lindex(byte[] key, long index) {
		return call(c -> c.lindex(key, index));
	}

	@Override
	public String lset(byte[] key, long index, byte[] value) {
		return call(c -> c.lset(key, index, value));
	}

	@Override
	public Long lrem(byte[] key, long count, byte[] value) {
		// count follows the same sign rule as the String form: head, tail, or all matches for 0.
		return call(c -> c.lrem(key, count, value));
	}

	@Override
	public byte[] lpop(byte[] key) {
		return call(c -> c.lpop(key));
	}

	@Override
	public List<byte[]> lpop(byte[] key, int count) {
		return call(c -> c.lpop(key, count));
	}

	@Override
	public Long lpos(byte[] key, byte[] element) {
		return call(c -> c.lpos(key, element));
	}

	@Override
	public Long lpos(byte[] key, byte[] element, LPosParams params) {
		return call(c -> c.lpos(key, element, params));
	}

	@Override
	public List<Long> lpos(byte[] key, byte[] element, LPosParams params, long count) {
		// Indexes of up to count matches of a binary element; a count of 0 returns all of them.
		return call(c -> c.lpos(key, element, params, count));
	}

	@Override
	public byte[] rpop(byte[] key) {
		return call(c -> c.rpop(key));
	}

	@Override
	public List<byte[]> rpop(byte[] key, int count) {
		return call(c -> c.rpop(key, count));
	}

	@Override
	public Long sadd(byte[] key, byte[]... member) {
		// Duplicate arrays with equal bytes count once on the server, although Java would treat
		// them as different objects.
		return call(c -> c.sadd(key, member));
	}

	@Override
	public Set<byte[]> smembers(byte[] key) {
		return call(c -> c.smembers(key));
	}

	@Override
	public Long srem(byte[] key, byte[]... member) {
		return call(c -> c.srem(key, member));
	}

	@Override
	public byte[] spop(byte[] key) {
		// Random removal chosen at execution time, as in the String form.
		return call(c -> c.spop(key));
	}

	@Override
	public Set<byte[]> spop(byte[] key, long count) {
		return call(c -> c.spop(key, count));
	}

	@Override
	public Long scard(byte[] key) {
		return call(c -> c.scard(key));
	}

	@Override
	public Boolean sismember(byte[] key, byte[] member) {
		return call(c -> c.sismember(key, member));
	}

	@Override
	public List<Boolean> smismember(byte[] key, byte[]... members) {
		return call(c -> c.smismember(key, members));
	}

	@Override
	public byte[] srandmember(byte[] key) {
		return call(c -> c.srandmember(key));
	}

	@Override
	public List<byte[]> srandmember(byte[] key, int count) {
		return call(c -> c.srandmember(key, count));
	}

	@Override
	public Long strlen(byte[] key) {
		return call(c -> c.strlen(key));
	}

	@Override
	public Long zadd(byte[] key, double score, byte[] member) {
		// Binary member form; returns 1 for a new member and 0 for a score update.
		return call(c -> c.zadd(key, score, member));
	}

	@Override
	public Long zadd(byte[] key, Map<byte[], Double> scoreMembers) {
		return call(c -> c.zadd(key, scoreMembers));
	}

	@Override
	public Set<byte[]> zrange(byte[] key, long start, long end) {
		return call(c -> c.zrange(key, start, end));
	}

	@Override
	public Long zrem(byte[] key, byte[]... member) {
		return call(c -> c.zrem(key, member));
	}

	@Override
	public Double zincrby(byte[] key, double score, byte[] member) {
		return call(c -> c.zincrby(key, score, member));
	}

	@Override
	public Long zrank(byte[] key, byte[] member) {
		// 0-based ascending rank of a binary member, or null when it is absent.
		return call(c -> c.zrank(key, member));
	}

	@Override
	public Long zrevrank(byte[] key, byte[] member) {
		return call(c -> c.zrevrank(key, member));
	}

	@Override
	public Set<byte[]> zrevrange(byte[] key, long start, long end) {
		return call(c -> c.zrevrange(key, start, end));
	}

	@Override
	public Set<Tuple> zrangeWithScores(byte[] key, long start, long end) {
		return call(c -> c.zrangeWithScores(key, start, end));
	}

	@Override
	public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end) {
		return call(c -> c.zrevrangeWithScores(key, start, end));
	}

	@Override
	public byte[] zrandmember(byte[] key) {
		return call(c -> c.zrandmember(key));
	}

	@Override
	public Set<byte[]> zrandmember(byte[] key, long count) {
		return call(c -> c.zrandmember(key, count));
	}

	@Override
	public Set<Tuple> zrandmemberWithScores(byte[] key, long count) {
		return call(c -> c.zrandmemberWithScores(key, count));
	}

	@Override
	public Long zcard(byte[] key) {
		return call(c -> c.zcard(key));
	}

	@Override
	public Double zscore(byte[] key, byte[] member) {
		return call(c -> c.zscore(key, member));
	}

	@Override
	public List<Double> zmscore(byte[] key, byte[]... members) {
		return call(c -> c.zmscore(key, members));
	}

	@Override
	public Tuple zpopmax(byte[] key) {
		// Pops the highest-scoring member; a queued call leaves it in place until the sync.
		return call(c -> c.zpopmax(key));
	}

	@Override
	public Set<Tuple> zpopmax(byte[] key, int count) {
		return call(c -> c.zpopmax(key, count));
	}

	@Override
	public Tuple zpopmin(byte[] key) {
		return call(c -> c.zpopmin(key));
	}

	@Override
	public Set<Tuple> zpopmin(byte[] key, int count) {
		return call(c -> c.zpopmin(key, count));
	}

	@Override
	public List<byte[]> sort(byte[] key) {
		// Sort with the elements returned as raw bytes; the ALPHA rule of the String form applies
		// here too.
		return call(c -> c.sort(key));
	}

	@Override
	public List<byte[]> sort(byte[] key, SortingParams sortingParameters) {
		return call(c -> c.sort(key, sortingParameters));
	}

	@Override
	public Long zcount(byte[] key, double min, double max) {
		return call(c -> c.zcount(key, min, max));
	}

	@Override
	public Long zcount(byte[] key, byte[] min, byte[] max) {
		// Byte-array bounds use the same range syntax as the String form, encoded as bytes.
		return call(c -> c.zcount(key, min, max));
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, double min, double max) {
		return call(c -> c.zrangeByScore(key, min, max));
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max) {
		return call(c -> c.zrangeByScore(key, min, max));
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min) {
		// max comes first here as well, passed through in the order given.
		return call(c -> c.zrevrangeByScore(key, max, min));
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count) {
		return call(c -> c.zrangeByScore(key, min, max, offset, count));
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min) {
		return call(c -> c.zrevrangeByScore(key, max, min));
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count) {
		return call(c -> c.zrangeByScore(key, min, max, offset, count));
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count) {
		return call(c -> c.zrevrangeByScore(key, max, min, offset, count));
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max) {
		return call(c -> c.zrangeByScoreWithScores(key, min, max));
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min) {
		return call(c -> c.zrevrangeByScoreWithScores(key, max, min));
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count) {
		return call(c -> c.zrangeByScoreWithScores(key, min, max, offset, count));
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count) {
		return call(c -> c.zrevrangeByScore(key, max, min, offset, count));
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max) {
		return call(c -> c.zrangeByScoreWithScores(key, min, max));
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min) {
		return call(c -> c.zrevrangeByScoreWithScores(key, max, min));
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count) {
		return call(c -> c.zrangeByScoreWithScores(key, min, max, offset, count));
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
		return call(c -> c.zrevrangeByScoreWithScores(key, max, min, offset, count));
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count) {
		return call(c -> c.zrevrangeByScoreWithScores(key, max, min, offset, count));
	}

	@Override
	public Long zremrangeByRank(byte[] key, long start, long end) {
		// Inclusive rank range on a binary-keyed sorted set.
		return call(c -> c.zremrangeByRank(key, start, end));
	}

	@Override
	public Long zremrangeByScore(byte[] key, double start, double end) {
		return call(c -> c.zremrangeByScore(key, start, end));
	}

	@Override
	public Long zremrangeByScore(byte[] key, byte[] start, byte[] end) {
		return call(c -> c.zremrangeByScore(key, start, end));
	}

	@Override
	public Long zlexcount(byte[] key, byte[] min, byte[] max) {
		// Lex bounds as bytes still need the [ or ( prefix, or - and +.
		return call(c -> c.zlexcount(key, min, max));
	}

	@Override
	public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max) {
		return call(c -> c.zrangeByLex(key, min, max));
	}

	@Override
	public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max, int offset, int count) {
		return call(c -> c.zrangeByLex(key, min, max, offset, count));
	}

	@Override
	public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min) {
		return call(c -> c.zrevrangeByLex(key, max, min));
	}

	@Override
	public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min, int offset, int count) {
		return call(c -> c.zrevrangeByLex(key, max, min, offset, count));
	}

	@Override
	public Long zremrangeByLex(byte[] key, byte[] min, byte[] max) {
		return call(c -> c.zremrangeByLex(key, min, max));
	}

	@Override
	public Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value) {
		// Same pivot rules as the String form: -1 when the pivot is absent, 0 when the key is
		// missing.
		return call(c -> c.linsert(key, where, pivot, value));
	}

	@Override
	public Long lpushx(byte[] key, byte[]... arg) {
		return call(c -> c.lpushx(key, arg));
	}

	@Override
	public Long rpushx(byte[] key, byte[]... arg) {
		return call(c -> c.rpushx(key, arg));
	}

	@Override
	public List<byte[]> blpop(byte[] arg) {
		// Blocking pop on a binary key; when queued, it holds the commands lock during the sync
		// like the String form.
		return call(c -> c.blpop(arg));
	}

	@Override
	public List<byte[]> brpop(byte[] arg) {
		return call(c -> c.brpop(arg));
	}

	@Override
	public Long del(byte[] key) {
		// Returns the number of keys removed, 0 or 1 for a single key.
		return call(c -> c.del(key));
	}

	@Override
	public Long unlink(byte[] key) {
		return call(c -> c.unlink(key));
	}

	@Override
	public byte[] echo(byte[] arg) {
		return call(c -> c.echo(arg));
	}

	@Override
	public Long move(byte[] key, int dbIndex) {
		// Moves a binary key to database dbIndex, with 0 when it already exists there or is
		// missing here.
		return call(c -> c.move(key, dbIndex));
	}

	@Override
	public Long bitcount(byte[] key) {
		return call(c -> c.bitcount(key));
	}

	@Override
	public Long bitcount(byte[] key, long start, long end) {
		return call(c -> c.bitcount(key, start, end));
	}

	@Override
	public Long pfadd(byte[] key, byte[]... elements) {
		// Returns 1 when the HyperLogLog changed, as in the String form.
		return call(c -> c.pfadd(key, elements));
	}

	@Override
	public long pfcount(byte[] key) {
		// The same null-to-0 mapping as the String overload, with the same meaning in pipelined
		// mode.
		Long r = call(c -> c.pfcount(key));
		return r == null ? 0L : r;
	}

	@Override
	public void select(int db) {
		// select returns nothing, so the lambda returns null to fit the Function type of call.
		// When queued, the switch happens at its place in the queue: commands queued before it run
		// on the old database and those after it on the new one, and the results list holds null
		// at its index.
		call(c -> {
			c.select(db);
			return null;
		});
	}

	@Override
	public List<Long> bitfield(String key, String... arguments) {
		// Several bit-field operations in one command, with one Long per operation that returns a
		// value.
		return call(c -> c.bitfield(key, arguments));
	}

	@Override
	public List<Long> bitfieldReadonly(String key, String... arguments) {
		// Read-only form, which accepts only GET operations.
		return call(c -> c.bitfieldReadonly(key, arguments));
	}

	@Override
	public Long hstrlen(String key, String field) {
		// Length of a hash field's value, or 0 when the field or key is missing.
		return call(c -> c.hstrlen(key, field));
	}

	@Override
	public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash) {
		// Stream append; when queued, the returned id is null until the sync.
		// StreamEntryID.NEW_ENTRY lets the server choose the id.
		return call(c -> c.xadd(key, id, hash));
	}

	@Override
	public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash, long maxLen, boolean approximateLength) {
		// maxLen trims the stream as it grows; approximateLength lets Redis trim less than exactly
		// in exchange for speed.
		return call(c -> c.xadd(key, id, hash, maxLen, approximateLength));
	}

	@Override
	public StreamEntryID xadd(String key, Map<String, String> hash, XAddParams params) {
		return call(c -> c.xadd(key, hash, params));
	}

	@Override
	public Long xlen(String key) {
		return call(c -> c.xlen(key));
	}

	@Override
	public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end) {
		// Inclusive start and end ids in ascending order.
		return call(c -> c.xrange(key, start, end));
	}

	@Override
	public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count) {
		return call(c -> c.xrange(key, start, end, count));
	}

	@Override
	public List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start) {
		// end comes before start, as in the Redis command.
		return call(c -> c.xrevrange(key, end, start));
	}

	@Override
	public List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start, int count) {
		return call(c -> c.xrevrange(key, end, start, count));
	}

	@Override
	public long xack(String key, String group, StreamEntryID... ids) {
		// The same null-to-0 mapping as pfcount: a queued ack reports 0 acknowledged here.
		Long r = call(c -> c.xack(key, group, ids));
		return r == null ? 0L : r;
	}

	@Override
	public String xgroupCreate(String key, String groupname, StreamEntryID id, boolean makeStream) {
		// makeStream creates the stream when it is missing instead of failing.
		return call(c -> c.xgroupCreate(key, groupname, id, makeStream));
	}

	@Override
	public String xgroupSetID(String key, String groupname, StreamEntryID id) {
		return call(c -> c.xgroupSetID(key, groupname, id));
	}

	@Override
	public long xgroupDestroy(String key, String groupname) {
		// Primitive result, so a queued call reports 0 rather than null.
		Long r = call(c -> c.xgroupDestroy(key, groupname));
		return r == null ? 0L : r;
	}

	@Override
	public Long xgroupDelConsumer(String key, String groupname, String consumername) {
		// Returns how many pending entries the removed consumer still had.
		return call(c -> c.xgroupDelConsumer(key, groupname, consumername));
	}

	@Override
	public StreamPendingSummary xpending(String key, String groupName) {
		// Summary form: the total count, the id range and the pending count for each consumer.
		return call(c -> c.xpending(key, groupName));
	}

	@Override
	public List<StreamPendingEntry> xpending(String key, String groupName, StreamEntryID start, StreamEntryID end, int count, String consumerName) {
		return call(c -> c.xpending(key, groupName, start, end, count, consumerName));
	}

	@Override
	public List<StreamPendingEntry> xpending(String key, String groupName, XPendingParams params) {
		// XPendingParams set the range, count and consumer filter in one captured object.
		return call(c -> c.xpending(key, groupName, params));
	}

	@Override
	public long xdel(String key, StreamEntryID... ids) {
		// Primitive result; a queued delete reports 0 until the real count arrives at the sync.
		Long r = call(c -> c.xdel(key, ids));
		return r == null ? 0L : r;
	}

	@Override
	public long xtrim(String key, long maxLen, boolean approximateLength) {
		// Primitive result mapped from null to 0, like xdel.
		Long r = call(c -> c.xtrim(key, maxLen, approximateLength));
		return r == null ? 0L : r;
	}

	@Override
	public long xtrim(String key, XTrimParams params) {
		Long r = call(c -> c.xtrim(key, params));
		return r == null ? 0L : r;
	}

	@Override
	public List<StreamEntry> xclaim(String key, String groupname, String consumername, long minIdleTime, long newIdleTime, int retries, boolean force, StreamEntryID... ids) {
		// Claims pending entries idle for at least minIdleTime milliseconds; force claims ids that
		// are not in the pending list.
		return call(c -> c.xclaim(key, groupname, consumername, minIdleTime, newIdleTime, retries, force, ids));
	}

	@Override
	public List<StreamEntry> xclaim(String key, String group, String consumername, long minIdleTime, XClaimParams params, StreamEntryID... ids) {
		return call(c -> c.xclaim(key, group, consumername, minIdleTime, params, ids));
	}

	@Override
	public List<StreamEntryID> xclaimJustId(String key, String group, String consumername, long minIdleTime, XClaimParams params, StreamEntryID... ids) {
		return call(c -> c.xclaimJustId(key, group, consumername, minIdleTime, params, ids));
	}

	@Override
	public Map.Entry<StreamEntryID, List<StreamEntry>> xautoclaim(String key, String groupName, String consumerName, long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
		// The entry's key is the cursor for the next call, so, as with scan, a queued call cannot
		// drive the next step.
		return call(c -> c.xautoclaim(key, groupName, consumerName, minIdleTime, start, params));
	}

	@Override
	public Map.Entry<StreamEntryID, List<StreamEntryID>> xautoclaimJustId(String key, String groupName, String consumerName, long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
		return call(c -> c.xautoclaimJustId(key, groupName, consumerName, minIdleTime, start, params));
	}

	@Override
	public StreamInfo xinfoStream(String key) {
		// Stream metadata such as length, groups and first and last entries, in one reply.
		return call(c -> c.xinfoStream(key));
	}

	@Override
	public List<StreamGroupInfo> xinfoGroup(String key) {
		return call(c -> c.xinfoGroup(key));
	}

	@Override
	public List<StreamConsumersInfo> xinfoConsumers(String key, String group) {
		return call(c -> c.xinfoConsumers(key, group));
	}

	@Override
	public LCSMatchResult strAlgoLCSStrings(String strA, String strB, StrAlgoLCSParams params) {
		// Runs LCS on the two strings given, not on keys.
		return call(c -> c.strAlgoLCSStrings(strA, strB, params));
	}

	@Override
	public Long bitpos(String key, boolean value) {
		// Position of the first bit equal to value, or -1 when there is none.
		return call(c -> c.bitpos(key, value));
	}

	@Override
	public Long bitpos(String key, boolean value, BitPosParams params) {
		return call(c -> c.bitpos(key, value, params));
	}

	@Override
	public Long geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap) {
		return call(c -> c.geoadd(key, memberCoordinateMap));
	}

	@Override
	public Long geoadd(String key, GeoAddParams params, Map<String, GeoCoordinate> memberCoordinateMap) {
		return call(c -> c.geoadd(key, params, memberCoordinateMap));
	}

	@Override
	public Long geoadd(String key, double longitude, double latitude, String member) {
		// Longitude comes before latitude, as in GEOADD.
		return call(c -> c.geoadd(key, longitude, latitude, member));
	}

	@Override
	public Double geodist(String key, String member1, String member2) {
		return call(c -> c.geodist(key, member1, member2));
	}

	@Override
	public Double geodist(String key, String member1, String member2, GeoUnit unit) {
		// Distance in meters unless a unit is given; null when a member is missing.
		return call(c -> c.geodist(key, member1, member2, unit));
	}

	@Override
	public List<String> geohash(String key, String... members) {
		return call(c -> c.geohash(key, members));
	}

	@Override
	public List<GeoCoordinate> geopos(String key, String... members) {
		return call(c -> c.geopos(key, members));
	}

	@Override
	public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit) {
		// Members within radius of the given point, in the given unit.
		return call(c -> c.georadius(key, longitude, latitude, radius, unit));
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit) {
		// Read-only form, which cannot store results and so can run where writes are refused.
		return call(c -> c.georadiusReadonly(key, longitude, latitude, radius, unit));
	}

	@Override
	public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
		return call(c -> c.georadius(key, longitude, latitude, radius, unit, param));
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
		return call(c -> c.georadiusReadonly(key, longitude, latitude, radius, unit, param));
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit) {
		// Like georadius, but centered on an existing member instead of a coordinate.
		return call(c -> c.georadiusByMember(key, member, radius, unit));
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit) {
		return call(c -> c.georadiusByMemberReadonly(key, member, radius, unit));
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit, GeoRadiusParam param) {
		return call(c -> c.georadiusByMember(key, member, radius, unit, param));
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit, GeoRadiusParam param) {
		return call(c -> c.georadiusByMemberReadonly(key, member, radius, unit, param));
	}

	@Override
	public Double hincrByFloat(String key, String field, double value) {
		return call(c -> c.hincrByFloat(key, field, value));
	}

	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, ScanParams params) {
		// ScanParams set MATCH and COUNT; COUNT is only a hint, so a step may return more or fewer
		// entries.
		return call(c -> c.hscan(key, cursor, params));
	}

	@Override
	public String psetex(String key, long milliseconds, String value) {
		return call(c -> c.psetex(key, milliseconds, value));
	}

	@Override
	public Long pttl(String key) {
		return call(c -> c.pttl(key));
	}

	@Override
	public Long touch(String key) {
		return call(c -> c.touch(key));
	}

	@Override
	public String set(String key, String value, String options) {
		// Older form that passes SET options as text.
		return call(c -> c.set(key, value, options));
	}

	@Override
	public ScanResult<String> sscan(String key, String cursor, ScanParams params) {
		return call(c -> c.sscan(key, cursor, params));
	}

	@Override
	public Long zadd(String key, Map<String, Double> scoreMembers, ZAddParams params) {
		// ZAddParams add conditions such as NX, XX or CH to the batch add.
		return call(c -> c.zadd(key, scoreMembers, params));
	}

	@Override
	public Double zaddIncr(String key, double score, String member, ZAddParams params) {
		// ZADD with INCR: returns the new score, or null when an NX or XX condition blocks the
		// update.
		return call(c -> c.zaddIncr(key, score, member, params));
	}

	@Override
	public Long zadd(String key, double score, String member, ZAddParams params) {
		return call(c -> c.zadd(key, score, member, params));
	}

	@Override
	public Double zincrby(String key, double score, String member, ZIncrByParams params) {
		return call(c -> c.zincrby(key, score, member, params));
	}

	@Override
	public ScanResult<Tuple> zscan(String key, String cursor, ScanParams params) {
		// One step of a sorted-set scan with MATCH and COUNT; the cursor rules of hscan apply.
		return call(c -> c.zscan(key, cursor, params));
	}

	@Override
	public List<Long> bitfield(byte[] key, byte[]... arguments) {
		return call(c -> c.bitfield(key, arguments));
	}

	@Override
	public List<Long> bitfieldReadonly(byte[] key, byte[]... arguments) {
		return call(c -> c.bitfieldReadonly(key, arguments));
	}

	@Override
	public Long hstrlen(byte[] key, byte[] field) {
		return call(c -> c.hstrlen(key, field));
	}

	@Override
	public byte[] xadd(byte[] key, byte[] id, Map<byte[], byte[]> hash, long maxLen, boolean approximateLength) {
		// Binary stream append; the reply is the new entry id as bytes.
		return call(c -> c.xadd(key, id, hash, maxLen, approximateLength));
	}

	@Override
	public byte[] xadd(byte[] key, Map<byte[], byte[]> hash, XAddParams params) {
		return call(c -> c.xadd(key, hash, params));
	}

	@Override
	public Long xlen(byte[] key) {
		return call(c -> c.xlen(key));
	}

	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end) {
		return call(c -> c.xrange(key, start, end));
	}

	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end, long count) {
		// The long and int count overloads both pass their value through unchanged.
		return call(c -> c.xrange(key, start, end, count));
	}

	@Override
	public List<byte[]> xrange(byte[] key, byte[] start, byte[] end, int count) {
		return call(c -> c.xrange(key, start, end, count));
	}

	@Override
	public List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start) {
		return call(c -> c.xrevrange(key, end, start));
	}

	@Override
	public List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start, int count) {
		return call(c -> c.xrevrange(key, end, start, count));
	}

	@Override
	public Long xack(byte[] key, byte[] group, byte[]... ids) {
		// Unlike the String overload this returns a boxed Long, so a queued call gives null here
		// rather than 0.
		return call(c -> c.xack(key, group, ids));
	}

	@Override
	public String xgroupCreate(byte[] key, byte[] groupname, byte[] id, boolean makeStream) {
		return call(c -> c.xgroupCreate(key, groupname, id, makeStream));
	}

	@Override
	public String xgroupSetID(byte[] key, byte[] groupname, byte[] id) {
		return call(c -> c.xgroupSetID(key, groupname, id));
	}

	@Override
	public Long xgroupDestroy(byte[] key, byte[] groupname) {
		// Boxed as well, unlike the String form's primitive long: null when queued.
		return call(c -> c.xgroupDestroy(key, groupname));
	}

	@Override
	public Long xgroupDelConsumer(byte[] key, byte[] groupname, byte[] consumername) {
		return call(c -> c.xgroupDelConsumer(key, groupname, consumername));
	}

	@Override
	public Long xdel(byte[] key, byte[]... ids) {
		// Boxed count of deleted entries; null when queued.
		return call(c -> c.xdel(key, ids));
	}

	@Override
	public Long xtrim(byte[] key, long maxLen, boolean approximate) {
		return call(c -> c.xtrim(key, maxLen, approximate));
	}

	@Override
	public Long xtrim(byte[] key, XTrimParams params) {
		return call(c -> c.xtrim(key, params));
	}

	@Override
	public Object xpending(byte[] key, byte[] groupName) {
		// Binary replies are raw Object structures, left for the caller to decode.
		return call(c -> c.xpending(key, groupName));
	}

	@Override
	public List<Object> xpending(byte[] key, byte[] groupName, byte[] start, byte[] end, int count, byte[] consumerName) {
		return call(c -> c.xpending(key, groupName, start, end, count, consumerName));
	}

	@Override
	public List<Object> xpending(byte[] key, byte[] groupName, XPendingParams params) {
		return call(c -> c.xpending(key, groupName, params));
	}

	@Override
	public List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, long newIdleTime, int retries, boolean force, byte[][] ids) {
		// This overload takes the ids as byte[][] rather than varargs and passes them on as given.
		return call(c -> c.xclaim(key, group, consumername, minIdleTime, newIdleTime, retries, force, ids));
	}

	@Override
	public List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, XClaimParams params, byte[]... ids) {
		return call(c -> c.xclaim(key, group, consumername, minIdleTime, params, ids));
	}

	@Override
	public List<byte[]> xclaimJustId(byte[] key, byte[] group, byte[] consumername, long minIdleTime, XClaimParams params, byte[]... ids) {
		return call(c -> c.xclaimJustId(key, group, consumername, minIdleTime, params, ids));
	}

	@Override
	public List<Object> xautoclaim(byte[] key, byte[] groupName, byte[] consumerName, long minIdleTime, byte[] start, XAutoClaimParams params) {
		// The binary reply comes back as a raw list, with the next cursor first, as in Redis's
		// reply layout.
		return call(c -> c.xautoclaim(key, groupName, consumerName, minIdleTime, start, params));
	}

	@Override
	public List<Object> xautoclaimJustId(byte[] key, byte[] groupName, byte[] consumerName, long minIdleTime, byte[] start, XAutoClaimParams params) {
		return call(c -> c.xautoclaimJustId(key, groupName, consumerName, minIdleTime, start, params));
	}

	@Override
	public StreamInfo xinfoStream(byte[] key) {
		return call(c -> c.xinfoStream(key));
	}

	@Override
	public Object xinfoStreamBinary(byte[] key) {
		// Undecoded form of xinfoStream for binary keys.
		return call(c -> c.xinfoStreamBinary(key));
	}

	@Override
	public List<StreamGroupInfo> xinfoGroup(byte[] key) {
		return call(c -> c.xinfoGroup(key));
	}

	@Override
	public List<Object> xinfoGroupBinary(byte[] key) {
		return call(c -> c.xinfoGroupBinary(key));
	}

	@Override
	public List<StreamConsumersInfo> xinfoConsumers(byte[] key, byte[] group) {
		return call(c -> c.xinfoConsumers(key, group));
	}

	@Override
	public List<Object> xinfoConsumersBinary(byte[] key, byte[] group) {
		return call(c -> c.xinfoConsumersBinary(key, group));
	}

	@Override
	public LCSMatchResult strAlgoLCSStrings(byte[] strA, byte[] strB, StrAlgoLCSParams params) {
		// LCS over two byte strings given directly, not over keys.
		return call(c -> c.strAlgoLCSStrings(strA, strB, params));
	}

	@Override
	public Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap) {
		return call(c -> c.geoadd(key, memberCoordinateMap));
	}

	@Override
	public Long geoadd(byte[] key, GeoAddParams params, Map<byte[], GeoCoordinate> memberCoordinateMap) {
		return call(c -> c.geoadd(key, params, memberCoordinateMap));
	}

	@Override
	public Long geoadd(byte[] key, double longitude, double latitude, byte[] member) {
		// Longitude before latitude, with a binary member name.
		return call(c -> c.geoadd(key, longitude, latitude, member));
	}

	@Override
	public Double geodist(byte[] key, byte[] member1, byte[] member2) {
		return call(c -> c.geodist(key, member1, member2));
	}

	@Override
	public Double geodist(byte[] key, byte[] member1, byte[] member2, GeoUnit unit) {
		return call(c -> c.geodist(key, member1, member2, unit));
	}

	@Override
	public List<byte[]> geohash(byte[] key, byte[]... members) {
		return call(c -> c.geohash(key, members));
	}

	@Override
	public List<GeoCoordinate> geopos(byte[] key, byte[]... members) {
		return call(c -> c.geopos(key, members));
	}

	@Override
	public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
		// Binary-key form of georadius, with the same unit rules.
		return call(c -> c.georadius(key, longitude, latitude, radius, unit));
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
		return call(c -> c.georadiusReadonly(key, longitude, latitude, radius, unit));
	}

	@Override
	public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
		return call(c -> c.georadius(key, longitude, latitude, radius, unit, param));
	}

	@Override
	public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
		return call(c -> c.georadiusReadonly(key, longitude, latitude, radius, unit, param));
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit) {
		return call(c -> c.georadiusByMember(key, member, radius, unit));
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit) {
		return call(c -> c.georadiusByMemberReadonly(key, member, radius, unit));
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam param) {
		return call(c -> c.georadiusByMember(key, member, radius, unit, param));
	}

	@Override
	public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam param) {
		return call(c -> c.georadiusByMemberReadonly(key, member, radius, unit, param));
	}

	@Override
	public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor) {
		// Binary cursor; the first call passes the bytes of "0".
		return call(c -> c.hscan(key, cursor));
	}

	@Override
	public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) {
		return call(c -> c.hscan(key, cursor, params));
	}

	@Override
	public String set(byte[] key, byte[] value, byte[] options) {
		// SET options given as raw bytes.
		return call(c -> c.set(key, value, options));
	}

	@Override
	public ScanResult<byte[]> sscan(byte[] key, byte[] cursor) {
		return call(c -> c.sscan(key, cursor));
	}

	@Override
	public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
		return call(c -> c.sscan(key, cursor, params));
	}

	@Override
	public Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params) {
		return call(c -> c.zadd(key, scoreMembers, params));
	}

	@Override
	public Double zaddIncr(byte[] key, double score, byte[] member, ZAddParams params) {
		// Binary form of ZADD INCR: null when an NX or XX condition blocks the update.
		return call(c -> c.zaddIncr(key, score, member, params));
	}

	@Override
	public Long zadd(byte[] key, double score, byte[] member, ZAddParams params) {
		return call(c -> c.zadd(key, score, member, params));
	}

	@Override
	public Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params) {
		return call(c -> c.zincrby(key, score, member, params));
	}

	@Override
	public ScanResult<Tuple> zscan(byte[] key, byte[] cursor) {
		// Binary cursor scan of a sorted set; stop when the cursor returns to "0".
		return call(c -> c.zscan(key, cursor));
	}

	@Override
	public ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params) {
		return call(c -> c.zscan(key, cursor, params));
	}

	@Override
	public List<Map> getRedisInfo() {
		// Server-wide information not tied to any key; queued like any other command.
		return call(c -> c.getRedisInfo());
	}

	@Override
	public List<Slowlog> getLogs(long entries) {
		// entries caps how many slow-log records come back.
		return call(c -> c.getLogs(entries));
	}

	@Override
	public Long dbSize() {
		// Key count of the currently selected database, which a select queued earlier can change.
		return call(c -> c.dbSize());
	}

	@Override
	public Object eval(String script, String key, List<String> paramList) {
		// Script with one key and an argument list; Redis runs the whole script as one atomic
		// step.
		return call(c -> c.eval(script, key, paramList));
	}

	@Override
	public Object eval(String script, int keyCount, String... params) {
		// keyCount splits params: the first keyCount go to KEYS and the rest to ARGV, so keyCount
		// 1 with params k, a, b gives KEYS [k] and ARGV [a, b].
		return call(c -> c.eval(script, keyCount, params));
	}
}
