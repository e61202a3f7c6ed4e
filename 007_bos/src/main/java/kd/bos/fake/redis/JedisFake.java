/*
 * Declares the Redis commands answered by the per-region objects that JedisFackeFactory hands out.
 * The commands cover plain strings, counters, hashes, lists and sets, plus key expiry and pattern
 * lookup.
 */
package kd.bos.fake.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ListPosition;

/**
 * Redis-style commands with String and byte[] overloads that return the same kinds of values as
 * the Jedis client. An implementation must supply every overload.
 */
public interface JedisFake {
    public Long del(String key);

    public Boolean exists(String key);

    /**
     * Mirrors Redis EXPIRE, which sets a time to live in seconds on an existing key. The int and
     * long overloads take the same meaning.
     */
    public Long expire(String key, int seconds);

    public Long expire(String key, long seconds);

    public String get(String key);

    public Long hdel(String key, String[] fields);

    public Boolean hexists(String key, String field);

    public String hget(String key, String field);

    public Map<String, String> hgetAll(String key);

    public Set<String> hkeys(String key);

    public Long hlen(String key);

    public List<String> hmget(String key, String[] field);

    public String hmset(String key, Map<String, String> hash);

    public Long hset(String key, String field, String value);

    /**
     * Mirrors Redis HINCRBY, which treats a missing field as 0 and returns the new value. For
     * example, a field holding 5 with increment 3 becomes 8.
     */
    public Long hincrBy(String key, String field, long increment);

    public Double hincrbyfloat(String key, String field, double value);

    public Long hsetnx(String key, String field, String value);

    public List<String> hvals(String key);

    public Long incr(String key);

    public Long incrBy(String key, long increment);

    public Long decr(String key);

    public Long decrBy(String key, long decrement);

    /**
     * Follows the Redis index convention, in which 0 is the head and negative indexes count from
     * the tail, so -1 is the last element.
     */
    public String lindex(String key, long index);
    public byte[] lindex(byte[] key, long index);

    /**
     * ListPosition selects whether the value goes before or after the first element equal to
     * pivot.
     */
    public Long linsert(String key, ListPosition where, String pivot, String value);
    public Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value);

    public Long llen(String key);
    public Long llen(byte[] key);

    /**
     * In Redis both bounds are inclusive and may be negative, so start 0 with end -1 returns the
     * whole list.
     */
    public List<String> lrange(String key, long start, long end);
    public List<byte[]> lrange(byte[] key, long start, long end);

    /**
     * In Redis LREM, a positive count removes that many matches from the head and a negative count
     * removes them from the tail. A count of 0 removes all matches.
     */
    public Long lrem(String key, long count, String value);
    public Long lrem(byte[] key, long count, byte[] value);

    public String lset(String key, long index, String value);
    public String lset(byte[] key, long index, byte[] value);

    /**
     * Takes an array here, while the byte[] overload takes varargs. In Redis the result is the
     * list length after the push.
     */
    public Long rpush(String key, String[] values);

    public Long sadd(String key, String[] members);

    public Long scard(String key);

    public String set(String key, String value);

    public String setex(String key, int seconds, String value);

    public String setex(String key, long seconds, String value);

    public Set<String> smembers(String key);

    public Long srem(String key, String[] member);

    /**
     * The pattern uses Redis glob syntax, so "order:*" matches every key starting with "order:".
     */
    public Set<String> keys(String pattern);

    /**
     * In Redis SETNX, the result is 1 when the key was set and 0 when the key already existed and
     * was left unchanged.
     */
    public Long setnx(String key, String value);

    byte[] get(byte[] key);

    Long del(byte[] key);

    Long expire(byte[] key, int seconds);

    Long expire(byte[] key, long seconds);

    String hmset(byte[] key, Map<byte[], byte[]> hash);

    Boolean exists(byte[] key);

    byte[] hget(byte[] key, byte[] field);

    String set(byte[] key, byte[] value);

    Set<byte[]> keys(byte[] pattern);

    Set<byte[]> hkeys(byte[] key);

    /**
     * The byte[] overloads mirror the String commands above with raw binary keys, fields and
     * values.
     */
    Long setnx(byte[] key, byte[] value);

    Long rpush(byte[] key, byte[]... value);

    Map<byte[], byte[]> hgetAll(byte[] key);

    Long hlen(byte[] key);

    List<byte[]> hmget(byte[] key, byte[]... value);

    Long hincrBy(byte[] key, byte[] field, long value);

    Double hincrbyfloat(byte[] key, byte[] field, double value);

    Long hset(byte[] key, byte[] field, byte[] value);

    Long hsetnx(byte[] key, byte[] field, byte[] value);

    Long sadd(byte[] key, byte[]... value);

    Boolean hexists(byte[] key, byte[] field);

    Long hdel(byte[] key, byte[]... member);

    List<byte[]> hvals(byte[] key);

    String setex(byte[] key, int seconds, byte[] value);

    String setex(byte[] key, long seconds, byte[] value);

    Long srem(byte[] key, byte[]... member);

    Long scard(byte[] key);

    Long incr(byte[] key);

    Long incrBy(byte[] key, long value);

    Long decr(byte[] key);

    Long decrBy(byte[] key, long value);

    Set<byte[]> smembers(byte[] key);

    void $$clear();
}
