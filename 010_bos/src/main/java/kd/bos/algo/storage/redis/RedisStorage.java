/*
 * Implements KV storage on Redis, keeping each id as one Redis hash whose fields are the entry
 * keys. Readers fetch fields with hget or hmget. Writers collect entries in memory and send them
 * with hmset followed by expire, either when the buffered bytes pass a configurable threshold or
 * when flush is called. Every operation gets a client from RedisFactory, runs inside a trace span
 * and closes the client in finally.
 */
package kd.bos.algo.storage.redis;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.storage.KVStorage;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

import redis.clients.jedis.util.SafeEncoder;

public class RedisStorage implements KVStorage{
    /**
     * The default flush threshold is 5 * 1024 * 1024 = 5242880 bytes of buffered values.
     */
    private static final int DEFALUT_WRITE_FLUSH_THRESHOLD = 5 * 1024 * 1024;
    public static final String urlConfigKey = "algo.storage.redis.url";
    private int writeFlushThreshold = -1;

    public RedisStorage() {
        // The threshold is read once, at construction.
        writeFlushThreshold = ConfigurationUtil.getInteger("algo.storage.redis.writeFlushThreshold", DEFALUT_WRITE_FLUSH_THRESHOLD);
    }

    /**
     * Closes the client whenever one was obtained, whether or not the operation failed.
     */
    protected void release(JedisClient jedis, boolean isBroken) {
        if (jedis != null) {
            jedis.close();
        }
    }

    // Falls back from the algo-specific url to the sessionless "algo" key, then to the default sessionless key.
    private JedisClient getJedis() {
        String url = System.getProperty(urlConfigKey);
        if (url == null) {
            String configKey = CacheConfigKeys.getSessionlessConfigKey("algo");
            url = System.getProperty(configKey);
        }
        if (url == null) {
            String configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return RedisFactory.getJedisClient(url);
    }

    @Override
    public KVWriter create(String id, long timeout) throws IOException {
        // Converts milliseconds to whole seconds for the Redis expire by truncation: 90500 ms
        // gives 90, and any timeout under 1000 ms gives 0.
        int expire = (int)(timeout/1000L);
        return new RedisWriter(id, expire);
    }

    @Override
    public boolean delete(String id) throws IOException {
        try(TraceSpan span = Tracer.create("AlgoRedisStorage", "delete")){
            span.addTag("id", id);
            boolean isBroken = false;
            JedisClient jedis = getJedis();
            try {
                // Deleting the hash key removes all entries of the id at once; this returns true
                // even when the key did not exist.
                jedis.del(encode(id));
                return true;
            }catch (Exception e) {
                isBroken = true;
                throw new KDException(e, BosErrorCode.redisWrite, "delete key:" + id);
            }finally {
                release(jedis, isBroken);
            }
        }
    }

    @Override
    public boolean exists(String id) throws IOException {
        try(TraceSpan span = Tracer.create("AlgoRedisStorage", "exists")){
            span.addTag("id", id);
            boolean isBroken = false;
            JedisClient jedis = getJedis();
            try {
                return jedis.exists(encode(id));
            }catch (Exception e) {
                isBroken = true;
                throw new KDException(e, BosErrorCode.redisRead, "exists key:" + id);
            }finally {
                release(jedis, isBroken);
            }
        }
    }

    @Override
    public KVReader open(String id) throws IOException {
        return new RedisReader(id);
    }

    private byte[] encode(String s) {
        return SafeEncoder.encode(s);
    }

    private class RedisReader implements KVReader {
        private String id;
        public RedisReader(String id) {
            this.id = id;
        }
        @Override
        public byte[] get(String key) throws IOException {
            try(TraceSpan span = Tracer.create("AlgoRedisStorage", "get")){
                span.addTag("key", key);
                boolean isBroken = false;
                JedisClient jedis = getJedis();
                try {
                    // Reads a single field of the id's hash; Redis HGET yields null when either
                    // the field or the hash is missing.
                    byte[] value = jedis.hget(encode(id), encode(key));
                    return value;
                }catch (Exception e) {
                    isBroken = true;
                    throw new KDException(e, BosErrorCode.redisRead, "get key:" + key);
                }finally {
                    release(jedis, isBroken);
                }
            }
        }

        @Override
        public List<byte[]> get(String[] keys) throws IOException {
            try(TraceSpan span = Tracer.create("AlgoRedisStorage", "get")){
                span.addTag("keys", Arrays.toString(keys));
                boolean isBroken = false;
                JedisClient jedis = getJedis();
                try {
                    // Fetches all keys in one round trip; the result follows the order of keys and
                    // holds null for each missing field.
                    List<byte[]> value = jedis.hmget(encode(id), SafeEncoder.encodeMany(keys));
                    return value;
                }catch (Exception e) {
                    isBroken = true;
                    throw new KDException(e, BosErrorCode.redisRead, "get key:" + Arrays.toString(keys));
                }finally {
                    release(jedis, isBroken);
                }
            }
        }
    }


    /**
     * Buffers puts for one id in memory; nothing reaches Redis until a flush.
     */
    private class RedisWriter implements KVWriter {
        private String id;
        /**
         * Sum of the value lengths waiting in map, reset to 0 by a successful flush.
         */
        private int size;
        /**
         * Entries waiting to be sent, cleared only after both hmset and expire succeed.
         */
        private HashMap<byte[], byte[]> map = new HashMap<byte[], byte[]>();
        private int timeout;
        private boolean hasFlushed;

        public RedisWriter(String id, int timeout) {
            this.id = id;
            this.timeout = timeout;
        }
        
        @Override
        public void flush() {
            // An empty buffer sends nothing, so such a call sets no expire either.
            if (!map.isEmpty()) {
                try(TraceSpan span = Tracer.create("AlgoRedisStorage", "flush")){
                    span.addTag("id", id);
                    boolean isBroken = false;
                    JedisClient jedis = getJedis();
                    byte[] idByte = encode(id);
                    try {
                        jedis.hmset(idByte, map);
                        // The expire is reapplied on every flush, so the hash's time to live
                        // restarts from the latest flush.
                        jedis.expire(idByte, timeout);
                        // Clearing happens only after both commands succeed, so a failed flush
                        // leaves the entries buffered and a later flush sends them again.
                        map.clear();
                        size = 0;
                    } catch (Exception e) {
                        isBroken = true;
                        throw new AlgoException("Flush error, key:" + id, e);
                    }finally {
                        release(jedis, isBroken);
                    }
                }
            }
        }
        @Override
        public void putMeta(String key, byte[] value) throws IOException {
            put(key, value);
        }

        @Override
        public void put(String key, byte[] value) throws IOException {
            // Only value bytes count toward the threshold, not key bytes; with the 5 MiB default,
            // three 2 MiB puts trigger a flush on the third (6 MiB > 5 MiB).
            size += value.length;
            map.put(encode(key), value);
            if (size > writeFlushThreshold) {
                flush();
                // Set only by this threshold-triggered flush; explicit flush calls leave
                // hasFlushed unchanged.
                hasFlushed = true;
            }
        }
    
        @Override
        public boolean hasFlushed() {
            return hasFlushed;
        }
        
    }

    @Override
    public String getName() {
        return "redis";
    }

}
