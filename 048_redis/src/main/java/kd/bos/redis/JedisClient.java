/*
 * Declares the Redis commands the platform's client offers, mostly mirroring Jedis. Each key-based
 * command comes in a String form and a byte[] form for binary keys and values. Server-level
 * helpers (info, slowlog, dbSize, eval) sit at the end. Results follow the Redis replies, so an
 * absent key gives null or 0 rather than an exception. Clients come from RedisFactory and must be
 * closed after use.
 */
package kd.bos.redis;

import java.io.Closeable;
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

/**
 * The platform's Redis client: one borrowed connection (or a shard set, or a cluster) behind
 * the Jedis command set. close() hands it back.
 */
@SuppressWarnings("rawtypes")
public interface JedisClient extends Closeable {

	/**
	 * Returns how many keys were removed, 0 if the key did not exist; unlink gives the same result
	 * but frees memory in the background.
	 */
	Long del(String key);

	Long unlink(String key);

	Boolean exists(String key);

	/**
	 * Redis replies 1 when the timeout was set and 0 when the key does not exist; the int and long
	 * forms differ only in the range of seconds.
	 */
	Long expire(String key, int second);

	Long expire(String key, long seconds);

	/**
	 * Null when the key is absent; a value that is not a string makes Redis reply with a type
	 * error.
	 */
	String get(String key);

	/**
	 * GETDEL reads and removes in one step, so no other client can read the value in between.
	 */
	String getDel(String key);

	/**
	 * Returns the value while changing its expiry as the params say.
	 */
	String getEx(String key, GetExParams getExParams);

	Long hdel(String key, String... keys);

	Boolean hexists(String key, String key2);

	/**
	 * Null when either the hash or the field is absent.
	 */
	String hget(String key, String key2);

	/**
	 * A missing key gives an empty map.
	 */
	Map<String, String> hgetAll(String key);

	/**
	 * Picks a random field; with a negative count Redis may return the same field more than once.
	 */
	String hrandfield(String key);

	List<String> hrandfield(String key, long count);

	Map<String, String> hrandfieldWithValues(String key, long count);

	Set<String> hkeys(String key);

	Long hlen(String key);

	List<String> hmget(String key, String... keys);

	/**
	 * HMSET replies OK; the Map form of hset does the same write but returns how many fields were
	 * newly created.
	 */
	String hmset(String key, Map<String, String> keyValues);

	/**
	 * 1 when the field is new, 0 when an existing field was overwritten.
	 */
	Long hset(String key, String key2, String value);

	Long hset(String key, Map<String, String> keyValues);

	/**
	 * A missing key counts as 0, so the first incr returns 1; a value that is not an integer
	 * fails.
	 */
	Long incr(String key);

	/**
	 * The argument is a glob pattern; KEYS walks the whole keyspace in one blocking call, unlike
	 * the cursor-based scans.
	 */
	Set<String> keys(String key);

	String lindex(String key, long index);

	Long llen(String key);

	/**
	 * Both indexes are inclusive, and negative ones count from the end, so 0 and -1 return the
	 * whole list.
	 */
	List<String> lrange(String key, long index, long i);

	Long lrem(String key, long length, String payload);

	String lset(String key, long index, String value);

	Long rpush(String key, String... values);

	Long sadd(String key, String... values);

	Long scard(String key);

	/**
	 * Replies OK. The SetParams form adds NX/XX and expiry options and replies null when a
	 * condition stops the write.
	 */
	String set(String key, String value);

	String set(String key, String value, SetParams params);

	/**
	 * Sets the value and its time to live in seconds in one command.
	 */
	String setex(String key, int timeoutSeconds, String value);

	String setex(String key, long timeoutSeconds, String value);

	Set<String> smembers(String key);

	Long srem(String key, String... values);

	/**
	 * Older flag-string form: nxxx takes NX or XX, expx takes EX or PX, and time is in the unit
	 * that expx names.
	 */
	String set(String key, String value, String nxxx, String expx, long time);

	/**
	 * Removes the expiry; replies 1 only if one was removed.
	 */
	Long persist(String key);

	String type(String key);

	/**
	 * Redis's serialized form of the value, meant only to be fed back to restore.
	 */
	byte[] dump(String key);

	/**
	 * The ttl is in milliseconds, with 0 for none; restoring onto an existing key fails unless a
	 * replace variant is used.
	 */
	String restore(String key, int ttl, byte[] serializedValue);

	String restore(String key, long ttl, byte[] serializedValue);

	String restoreReplace(String key, int ttl, byte[] serializedValue);

	String restoreReplace(String key, long ttl, byte[] serializedValue);

	String restore(String key, long ttl, byte[] serializedValue, RestoreParams restoreParams);

	Long pexpire(String key, long milliseconds);

	Long expireAt(String key, long unixTime);

	Long pexpireAt(String key, long millisecondsTimestamp);

	/**
	 * Seconds left; -1 means no expiry and -2 means no key.
	 */
	Long ttl(String key);

	/**
	 * Returns the previous bit at the offset; the string grows as needed to reach it.
	 */
	Boolean setbit(String key, long offset, boolean value);

	Boolean setbit(String key, long offset, String value);

	Boolean getbit(String key, long offset);

	Long setrange(String key, long offset, String value);

	/**
	 * Both offsets are inclusive and may be negative to count from the end.
	 */
	String getrange(String key, long startOffset, long endOffset);

	/**
	 * Stores the new value and returns the old one, or null if the key was absent.
	 */
	String getSet(String key, String value);

	/**
	 * 1 if the key was set, 0 if it already existed.
	 */
	Long setnx(String key, String value);

	Long decrBy(String key, long integer);

	Long decr(String key);

	Long incrBy(String key, long integer);

	/**
	 * Float increment; the reply is the new value as a double.
	 */
	Double incrByFloat(String key, double value);

	Long append(String key, String value);

	String substr(String key, int start, int end);

	/**
	 * Writes only if the field is absent: 1 on write, 0 otherwise.
	 */
	Long hsetnx(String key, String field, String value);

	Long hincrBy(String key, String field, long value);

	List<String> hvals(String key);

	/**
	 * Values are pushed one after another, so pushing a then b leaves b at the head; the reply is
	 * the new length.
	 */
	Long lpush(String key, String... string);

	/**
	 * Keeps only the inclusive range and deletes the rest.
	 */
	String ltrim(String key, long start, long end);

	String lpop(String key);

	/**
	 * Pops up to count elements; null when the key is absent.
	 */
	List<String> lpop(String key, int count);

	/**
	 * Index of the first match, or null when there is none.
	 */
	Long lpos(String key, String value);

	Long lpos(String key, String value, LPosParams params);

	List<Long> lpos(String key, String value, LPosParams params, long count);

	String rpop(String key);

	List<String> rpop(String key, int count);

	String spop(String key);

	/**
	 * Removes and returns up to count random members.
	 */
	Set<String> spop(String key, long count);

	Boolean sismember(String key, String member);

	List<Boolean> smismember(String key, String... members);

	String srandmember(String key);

	/**
	 * A negative count may return repeats; a positive one returns distinct members.
	 */
	List<String> srandmember(String key, int count);

	Long strlen(String key);

	/**
	 * The reply counts members newly added, not those whose score changed.
	 */
	Long zadd(String key, double score, String member);

	Long zadd(String key, Map<String, Double> scoreMembers);

	/**
	 * Ranks are inclusive, ordered by ascending score, and negative ones count from the end.
	 */
	Set<String> zrange(String key, long start, long end);

	Long zrem(String key, String... member);

	Double zincrby(String key, double score, String member);

	/**
	 * Zero-based rank by ascending score, null if not a member; zrevrank counts from the highest
	 * score.
	 */
	Long zrank(String key, String member);

	Long zrevrank(String key, String member);

	Set<String> zrevrange(String key, long start, long end);

	Set<Tuple> zrangeWithScores(String key, long start, long end);

	Set<Tuple> zrevrangeWithScores(String key, long start, long end);

	String zrandmember(String key);

	Set<String> zrandmember(String key, long count);

	Set<Tuple> zrandmemberWithScores(String key, long count);

	Long zcard(String key);

	Double zscore(String key, String member);

	List<Double> zmscore(String key, String... members);

	/**
	 * Removes and returns the member with the highest score; zpopmin takes the lowest.
	 */
	Tuple zpopmax(String key);

	Set<Tuple> zpopmax(String key, int count);

	Tuple zpopmin(String key);

	Set<Tuple> zpopmin(String key, int count);

	List<String> sort(String key);

	List<String> sort(String key, SortingParams sortingParameters);

	/**
	 * The String forms accept Redis range syntax, such as "(" for an exclusive bound and
	 * -inf/+inf; the double bounds are inclusive.
	 */
	Long zcount(String key, double min, double max);

	Long zcount(String key, String min, String max);

	Set<String> zrangeByScore(String key, double min, double max);

	Set<String> zrangeByScore(String key, String min, String max);

	/**
	 * The rev variants take max before min, the reverse of the forward ones.
	 */
	Set<String> zrevrangeByScore(String key, double max, double min);

	/**
	 * offset and count page through the matches like SQL LIMIT.
	 */
	Set<String> zrangeByScore(String key, double min, double max, int offset, int count);

	Set<String> zrevrangeByScore(String key, String max, String min);

	Set<String> zrangeByScore(String key, String min, String max, int offset, int count);

	Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count);

	Set<Tuple> zrangeByScoreWithScores(String key, double min, double max);

	Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min);

	Set<Tuple> zrangeByScoreWithScores(String key, double min, double max, int offset, int count);

	Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count);

	Set<Tuple> zrangeByScoreWithScores(String key, String min, String max);

	Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min);

	Set<Tuple> zrangeByScoreWithScores(String key, String min, String max, int offset, int count);

	Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count);

	Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min, int offset, int count);

	/**
	 * Removes an inclusive rank range and returns how many members went.
	 */
	Long zremrangeByRank(String key, long start, long end);

	Long zremrangeByScore(String key, double start, double end);

	Long zremrangeByScore(String key, String start, String end);

	/**
	 * Lex bounds need "[" or "(" in front, or "-" and "+" for the ends, and only order members
	 * that share one score.
	 */
	Long zlexcount(String key, String min, String max);

	Set<String> zrangeByLex(String key, String min, String max);

	Set<String> zrangeByLex(String key, String min, String max, int offset, int count);

	Set<String> zrevrangeByLex(String key, String max, String min);

	Set<String> zrevrangeByLex(String key, String max, String min, int offset, int count);

	Long zremrangeByLex(String key, String min, String max);

	/**
	 * Inserts next to the first pivot; the reply is -1 when the pivot is missing and 0 when the
	 * key is missing.
	 */
	Long linsert(String key, ListPosition where, String pivot, String value);

	/**
	 * Pushes only when the list already exists.
	 */
	Long lpushx(String key, String... string);

	Long rpushx(String key, String... string);

	List<String> blpop(String arg);

	/**
	 * Blocks for up to timeout seconds, with 0 meaning forever; on timeout the reply is null,
	 * otherwise the key and the value.
	 */
	List<String> blpop(int timeout, String key);

	/**
	 * A double timeout allows fractions of a second and returns the key with its element.
	 */
	KeyedListElement blpop(double timeout, String key);

	List<String> brpop(String arg);

	List<String> brpop(int timeout, String key);

	KeyedListElement brpop(double timeout, String key);

	String echo(String string);

	/**
	 * Moves the key to another database; 0 if it is absent here or already exists there.
	 */
	Long move(String key, int dbIndex);

	Long bitcount(String key);

	/**
	 * start and end are inclusive byte offsets, not bit offsets.
	 */
	Long bitcount(String key, long start, long end);

	/**
	 * The cursor starts at 0, and iteration ends when the returned cursor is 0 again; elements may
	 * repeat between calls.
	 */
	ScanResult<Map.Entry<String, String>> hscan(String key, int cursor);

	ScanResult<String> sscan(String key, int cursor);

	ScanResult<Tuple> zscan(String key, int cursor);

	ScanResult<Map.Entry<String, String>> hscan(String key, String cursor);

	ScanResult<String> sscan(String key, String cursor);

	ScanResult<Tuple> zscan(String key, String cursor);

	/**
	 * HyperLogLog: pfadd returns 1 if the estimate changed, and pfcount gives an approximate count
	 * of distinct elements.
	 */
	Long pfadd(String key, String... elements);

	long pfcount(String key);

	/**
	 * The byte[] forms pass binary keys and values unchanged and otherwise behave as the String
	 * forms.
	 */
	String set(byte[] key, byte[] value);

	String set(byte[] key, byte[] value, SetParams params);

	String set(byte[] key, byte[] value, byte[] nxxx, byte[] expx, long time);

	byte[] get(byte[] key);

	byte[] getDel(byte[] key);

	byte[] getEx(byte[] key, GetExParams getExParams);

	Boolean exists(byte[] key);

	Long persist(byte[] key);

	String type(byte[] key);

	byte[] dump(byte[] key);

	String restore(byte[] key, int ttl, byte[] serializedValue);

	String restore(byte[] key, long ttl, byte[] serializedValue);

	String restoreReplace(byte[] key, int ttl, byte[] serializedValue);

	String restoreReplace(byte[] key, long ttl, byte[] serializedValue);

	String restore(byte[] key, long ttl, byte[] serializedValue, RestoreParams restoreParams);

	Long expire(byte[] key, int seconds);

	Long expire(byte[] key, long seconds);

	Long pexpire(byte[] key, long milliseconds);

	Long expireAt(byte[] key, long unixTime);

	Long pexpireAt(byte[] key, long millisecondsTimestamp);

	Long ttl(byte[] key);

	/**
	 * Like ttl, but in milliseconds.
	 */
	Long pttl(byte[] key);

	/**
	 * Refreshes the last access time; the reply counts keys that existed.
	 */
	Long touch(byte[] key);

	Boolean setbit(byte[] key, long offset, boolean value);

	Boolean setbit(byte[] key, long offset, byte[] value);

	Boolean getbit(byte[] key, long offset);

	Long setrange(byte[] key, long offset, byte[] value);

	byte[] getrange(byte[] key, long startOffset, long endOffset);

	byte[] getSet(byte[] key, byte[] value);

	Long setnx(byte[] key, byte[] value);

	String setex(byte[] key, int seconds, byte[] value);

	String setex(byte[] key, long seconds, byte[] value);

	/**
	 * Like setex, but in milliseconds.
	 */
	String psetex(byte[] key, long milliseconds, byte[] value);

	Long decrBy(byte[] key, long integer);

	Long decr(byte[] key);

	Long incrBy(byte[] key, long integer);

	Double incrByFloat(byte[] key, double value);

	Long incr(byte[] key);

	Long append(byte[] key, byte[] value);

	byte[] substr(byte[] key, int start, int end);

	Long hset(byte[] key, byte[] field, byte[] value);

	Long hset(byte[] key, Map<byte[], byte[]> keyValues);

	byte[] hget(byte[] key, byte[] field);

	Long hsetnx(byte[] key, byte[] field, byte[] value);

	String hmset(byte[] key, Map<byte[], byte[]> hash);

	List<byte[]> hmget(byte[] key, byte[]... fields);

	Long hincrBy(byte[] key, byte[] field, long value);

	/**
	 * Adds a float to a hash field and returns the new value.
	 */
	Double hincrByFloat(byte[] key, byte[] field, double value);

	Boolean hexists(byte[] key, byte[] field);

	Long hdel(byte[] key, byte[]... field);

	Long hlen(byte[] key);

	Set<byte[]> hkeys(byte[] key);

	List<byte[]> hvals(byte[] key);

	Map<byte[], byte[]> hgetAll(byte[] key);

	byte[] hrandfield(byte[] key);

	List<byte[]> hrandfield(byte[] key, long count);

	Map<byte[], byte[]> hrandfieldWithValues(byte[] key, long count);

	Long rpush(byte[] key, byte[]... args);

	Long lpush(byte[] key, byte[]... args);

	Long llen(byte[] key);

	List<byte[]> lrange(byte[] key, long start, long end);

	String ltrim(byte[] key, long start, long end);

	byte[] lindex(byte[] key, long index);

	String lset(byte[] key, long index, byte[] value);

	Long lrem(byte[] key, long count, byte[] value);

	byte[] lpop(byte[] key);

	List<byte[]> lpop(byte[] key, int count);

	Long lpos(byte[] key, byte[] element);

	Long lpos(byte[] key, byte[] element, LPosParams params);

	List<Long> lpos(byte[] key, byte[] element, LPosParams params, long count);

	byte[] rpop(byte[] key);

	List<byte[]> rpop(byte[] key, int count);

	Long sadd(byte[] key, byte[]... member);

	Set<byte[]> smembers(byte[] key);

	Long srem(byte[] key, byte[]... member);

	byte[] spop(byte[] key);

	Set<byte[]> spop(byte[] key, long count);

	Long scard(byte[] key);

	Boolean sismember(byte[] key, byte[] member);

	List<Boolean> smismember(byte[] key, byte[]... members);

	byte[] srandmember(byte[] key);

	List<byte[]> srandmember(byte[] key, int count);

	Long strlen(byte[] key);

	Long zadd(byte[] key, double score, byte[] member);

	Long zadd(byte[] key, Map<byte[], Double> scoreMembers);

	Set<byte[]> zrange(byte[] key, long start, long end);

	Long zrem(byte[] key, byte[]... member);

	Double zincrby(byte[] key, double score, byte[] member);

	Long zrank(byte[] key, byte[] member);

	Long zrevrank(byte[] key, byte[] member);

	Set<byte[]> zrevrange(byte[] key, long start, long end);

	Set<Tuple> zrangeWithScores(byte[] key, long start, long end);

	Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end);

	byte[] zrandmember(byte[] key);

	Set<byte[]> zrandmember(byte[] key, long count);

	Set<Tuple> zrandmemberWithScores(byte[] key, long count);

	Long zcard(byte[] key);

	Double zscore(byte[] key, byte[] member);

	List<Double> zmscore(byte[] key, byte[]... members);

	Tuple zpopmax(byte[] key);

	Set<Tuple> zpopmax(byte[] key, int count);

	Tuple zpopmin(byte[] key);

	Set<Tuple> zpopmin(byte[] key, int count);

	List<byte[]> sort(byte[] key);

	List<byte[]> sort(byte[] key, SortingParams sortingParameters);

	Long zcount(byte[] key, double min, double max);

	Long zcount(byte[] key, byte[] min, byte[] max);

	Set<byte[]> zrangeByScore(byte[] key, double min, double max);

	Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max);

	Set<byte[]> zrevrangeByScore(byte[] key, double max, double min);

	Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count);

	Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min);

	Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count);

	Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count);

	Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max);

	Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min);

	Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count);

	Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count);

	Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max);

	Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min);

	Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count);

	Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count);

	Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count);

	Long zremrangeByRank(byte[] key, long start, long end);

	Long zremrangeByScore(byte[] key, double start, double end);

	Long zremrangeByScore(byte[] key, byte[] start, byte[] end);

	Long zlexcount(byte[] key, byte[] min, byte[] max);

	Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max);

	Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max, int offset, int count);

	Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min);

	Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min, int offset, int count);

	Long zremrangeByLex(byte[] key, byte[] min, byte[] max);

	Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value);

	Long lpushx(byte[] key, byte[]... arg);

	Long rpushx(byte[] key, byte[]... arg);

	List<byte[]> blpop(byte[] arg);

	List<byte[]> brpop(byte[] arg);

	Long del(byte[] key);

	Long unlink(byte[] key);

	byte[] echo(byte[] arg);

	Long move(byte[] key, int dbIndex);

	Long bitcount(byte[] key);

	Long bitcount(byte[] key, long start, long end);

	Long pfadd(byte[] key, byte[]... elements);

	long pfcount(byte[] key);

	/**
	 * Declared without IOException, so try-with-resources needs no catch; this call hands the
	 * connection back.
	 */
	@Override
	void close();

	/**
	 * SELECT changes the database for this connection only.
	 */
	void select(int db);

	/**
	 * Arguments are the raw subcommand words, such as GET u8 0; the readonly form accepts only
	 * GET.
	 */
	List<Long> bitfield(String key, String... arguments);

	List<Long> bitfieldReadonly(String key, String... arguments);

	/**
	 * Length in bytes of a hash field's value, 0 if the field is missing.
	 */
	Long hstrlen(String key, String field);

	/**
	 * StreamEntryID.NEW_ENTRY asks Redis to assign the id; maxLen with approximateLength trims
	 * with "~".
	 */
	StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash);

	StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash, long maxLen, boolean approximateLength);

	StreamEntryID xadd(String key, Map<String, String> hash, XAddParams params);

	Long xlen(String key);

	List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end);

	List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count);

	List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start);

	List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start, int count);

	/**
	 * Acknowledges entries and removes them from the group's pending list; returns how many were
	 * acknowledged.
	 */
	long xack(String key, String group, StreamEntryID... ids);

	/**
	 * makeStream creates the stream if it is missing; without it a missing key fails.
	 */
	String xgroupCreate(String key, String groupname, StreamEntryID id, boolean makeStream);

	String xgroupSetID(String key, String groupname, StreamEntryID id);

	long xgroupDestroy(String key, String groupname);

	Long xgroupDelConsumer(String key, String groupname, String consumername);

	/**
	 * Summary of pending entries; the longer forms list single entries, optionally for one
	 * consumer.
	 */
	StreamPendingSummary xpending(String key, String groupName);

	List<StreamPendingEntry> xpending(String key, String groupName, StreamEntryID start, StreamEntryID end, int count, String consumerName);

	List<StreamPendingEntry> xpending(String key, String groupName, XPendingParams params);

	long xdel(String key, StreamEntryID... ids);

	/**
	 * approximateLength lets Redis trim less exactly but faster.
	 */
	long xtrim(String key, long maxLen, boolean approximateLength);

	long xtrim(String key, XTrimParams params);

	/**
	 * Takes over entries that have been idle for at least minIdleTime milliseconds; the JustId
	 * form returns ids only.
	 */
	List<StreamEntry> xclaim(String key, String groupname, String consumername, long minIdleTime, long newIdleTime, int retries, boolean force, StreamEntryID... ids);

	List<StreamEntry> xclaim(String key, String group, String consumername, long minIdleTime, XClaimParams params, StreamEntryID... ids);

	List<StreamEntryID> xclaimJustId(String key, String group, String consumername, long minIdleTime, XClaimParams params, StreamEntryID... ids);

	/**
	 * The key of the returned entry is the cursor to pass as start on the next call.
	 */
	Map.Entry<StreamEntryID, List<StreamEntry>> xautoclaim(String key, String groupName, String consumerName, long minIdleTime, StreamEntryID start, XAutoClaimParams params);

	Map.Entry<StreamEntryID, List<StreamEntryID>> xautoclaimJustId(String key, String groupName, String consumerName, long minIdleTime, StreamEntryID start, XAutoClaimParams params);

	StreamInfo xinfoStream(String key);

	List<StreamGroupInfo> xinfoGroup(String key);

	List<StreamConsumersInfo> xinfoConsumers(String key, String group);

	LCSMatchResult strAlgoLCSStrings(String strA, String strB, StrAlgoLCSParams params);

	/**
	 * Position of the first bit equal to value; the params narrow the byte range searched.
	 */
	Long bitpos(String key, boolean value);

	Long bitpos(String key, boolean value, BitPosParams params);

	Long geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap);

	Long geoadd(String key, GeoAddParams params, Map<String, GeoCoordinate> memberCoordinateMap);

	/**
	 * Longitude comes before latitude.
	 */
	Long geoadd(String key, double longitude, double latitude, String member);

	Double geodist(String key, String member1, String member2);

	/**
	 * Without a unit the distance is in meters; null when a member is missing.
	 */
	Double geodist(String key, String member1, String member2, GeoUnit unit);

	List<String> geohash(String key, String... members);

	List<GeoCoordinate> geopos(String key, String... members);

	List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit);

	/**
	 * The readonly variants run GEORADIUS_RO, which replicas accept.
	 */
	List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit);

	List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param);

	List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param);

	List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit);

	List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit);

	List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit, GeoRadiusParam param);

	List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit, GeoRadiusParam param);

	Double hincrByFloat(String key, String field, double value);

	ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, ScanParams params);

	String psetex(String key, long milliseconds, String value);

	Long pttl(String key);

	Long touch(String key);

	String set(String key, String value, String options);

	ScanResult<String> sscan(String key, String cursor, ScanParams params);

	Long zadd(String key, Map<String, Double> scoreMembers, ZAddParams params);

	/**
	 * With INCR in the params this returns the new score, or null when NX/XX stops the update.
	 */
	Double zaddIncr(String key, double score, String member, ZAddParams params);

	Long zadd(String key, double score, String member, ZAddParams params);

	Double zincrby(String key, double score, String member, ZIncrByParams params);

	ScanResult<Tuple> zscan(String key, String cursor, ScanParams params);

	List<Long> bitfield(byte[] key, byte[]... arguments);

	List<Long> bitfieldReadonly(byte[] key, byte[]... arguments);

	Long hstrlen(byte[] key, byte[] field);

	/**
	 * The id is passed as bytes, with "*" asking for an automatic one.
	 */
	byte[] xadd(byte[] key, byte[] id, Map<byte[], byte[]> hash, long maxLen, boolean approximateLength);

	byte[] xadd(byte[] key, Map<byte[], byte[]> hash, XAddParams params);

	Long xlen(byte[] key);

	List<byte[]> xrange(byte[] key, byte[] start, byte[] end);

	List<byte[]> xrange(byte[] key, byte[] start, byte[] end, long count);

	List<byte[]> xrange(byte[] key, byte[] start, byte[] end, int count);

	List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start);

	List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start, int count);

	Long xack(byte[] key, byte[] group, byte[]... ids);

	String xgroupCreate(byte[] key, byte[] groupname, byte[] id, boolean makeStream);

	String xgroupSetID(byte[] key, byte[] groupname, byte[] id);

	Long xgroupDestroy(byte[] key, byte[] groupname);

	Long xgroupDelConsumer(byte[] key, byte[] groupname, byte[] consumername);

	Long xdel(byte[] key, byte[]... ids);

	Long xtrim(byte[] key, long maxLen, boolean approximate);

	Long xtrim(byte[] key, XTrimParams params);

	/**
	 * Binary stream replies come back as raw Objects for the caller to decode.
	 */
	Object xpending(byte[] key, byte[] groupName);

	List<Object> xpending(byte[] key, byte[] groupName, byte[] start, byte[] end, int count, byte[] consumerName);

	List<Object> xpending(byte[] key, byte[] groupName, XPendingParams params);

	List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, long newIdleTime, int retries, boolean force, byte[][] ids);

	List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, XClaimParams params, byte[]... ids);

	List<byte[]> xclaimJustId(byte[] key, byte[] group, byte[] consumername, long minIdleTime, XClaimParams params, byte[]... ids);

	List<Object> xautoclaim(byte[] key, byte[] groupName, byte[] consumerName, long minIdleTime, byte[] start, XAutoClaimParams params);

	List<Object> xautoclaimJustId(byte[] key, byte[] groupName, byte[] consumerName, long minIdleTime, byte[] start, XAutoClaimParams params);

	StreamInfo xinfoStream(byte[] key);

	Object xinfoStreamBinary(byte[] key);

	List<StreamGroupInfo> xinfoGroup(byte[] key);

	List<Object> xinfoGroupBinary(byte[] key);

	List<StreamConsumersInfo> xinfoConsumers(byte[] key, byte[] group);

	List<Object> xinfoConsumersBinary(byte[] key, byte[] group);

	LCSMatchResult strAlgoLCSStrings(byte[] strA, byte[] strB, StrAlgoLCSParams params);

	Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap);

	Long geoadd(byte[] key, GeoAddParams params, Map<byte[], GeoCoordinate> memberCoordinateMap);

	Long geoadd(byte[] key, double longitude, double latitude, byte[] member);

	Double geodist(byte[] key, byte[] member1, byte[] member2);

	Double geodist(byte[] key, byte[] member1, byte[] member2, GeoUnit unit);

	List<byte[]> geohash(byte[] key, byte[]... members);

	List<GeoCoordinate> geopos(byte[] key, byte[]... members);

	List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit);

	List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit);

	List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param);

	List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param);

	List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit);

	List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit);

	List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam param);

	List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam param);

	ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor);

	ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params);

	String set(byte[] key, byte[] value, byte[] options);

	ScanResult<byte[]> sscan(byte[] key, byte[] cursor);

	ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params);

	Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params);

	Double zaddIncr(byte[] key, double score, byte[] member, ZAddParams params);

	Long zadd(byte[] key, double score, byte[] member, ZAddParams params);

	Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params);

	ScanResult<Tuple> zscan(byte[] key, byte[] cursor);

	ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params);

	/**
	 * Its raw Map elements are what the rawtypes suppression on the interface covers.
	 */
	List<Map> getRedisInfo();

	/**
	 * Up to entries slowlog records, newest first.
	 */
	List<Slowlog> getLogs(long entries);

	/**
	 * Number of keys in the currently selected database.
	 */
	Long dbSize();

	Object eval(String script, String key, List<String> paramList);

	/**
	 * The first keyCount params become KEYS and the rest ARGV: keyCount 1 with a, b gives
	 * KEYS[1]=a and ARGV[1]=b.
	 */
	Object eval(String script, int keyCount, String... params);
}
