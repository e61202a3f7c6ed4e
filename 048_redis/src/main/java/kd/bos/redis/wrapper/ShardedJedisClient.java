/*
 * Adapts a ShardedJedis to the JedisClient interface. Key-based commands go to the shard that
 * getShard picks for their key. keys, select, getRedisInfo, getLogs and dbSize loop over
 * getAllShards and merge the results. close() removes the client from CloseableJedisClientManager
 * before closing the ShardedJedis.
 */
package kd.bos.redis.wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.util.Slowlog;

/**
 * A JedisClient on a ShardedJedis: each key goes to its shard; whole-store commands (keys, info,
 * slow log, dbSize) visit every shard.
 */
@SuppressWarnings("rawtypes")
public class ShardedJedisClient extends AbstractJedisCommandsClient<ShardedJedis> {

	public ShardedJedisClient(ShardedJedis jedis) {
		super(jedis);
	}

	@Override
	public Set<String> keys(String key) {
		// A HashSet, so a name found on several shards is returned once.
		Set<String> keys = new HashSet<>();
		for (Jedis shard : jedis.getAllShards()) {
			keys.addAll(shard.keys(key));
		}
		return keys;
	}

	@Override
	public List<String> blpop(String arg) {
		return jedis.getShard(arg).blpop(arg);
	}

	@Override
	public List<String> brpop(String arg) {
		return jedis.getShard(arg).brpop(arg);
	}

	@Override
	public List<byte[]> blpop(byte[] arg) {
		return jedis.blpop(arg);
	}

	@Override
	public List<byte[]> brpop(byte[] arg) {
		return jedis.brpop(arg);
	}

	@Override
	public void close() {
		CloseableJedisClientManager.remove(this);
		jedis.close();
	}

	@Override
	public void select(int db) {
		for (Jedis shard : jedis.getAllShards()) {
			shard.select(db);
		}
	}

	@Override
	public List<Map> getRedisInfo() {
		List<Map> infos = new ArrayList<>();
		for (Jedis shard : jedis.getAllShards()) {
			infos.add(CommonJedisClient.parseInfo(shard.info()));
		}
		return infos;
	}

	@Override
	public List<Slowlog> getLogs(long entries) {
		List<Slowlog> logs = new ArrayList<>();
		for (Jedis shard : jedis.getAllShards()) {
			// Each shard contributes up to entries records, so two shards can return twice as
			// many.
			logs.addAll(shard.slowlogGet(entries));
		}
		return logs;
	}

	@Override
	public Long dbSize() {
		long size = 0;
		for (Jedis shard : jedis.getAllShards()) {
			// Summed over shards, so 30 keys on one shard and 20 on the other give 50.
			size += shard.dbSize();
		}
		return size;
	}

	@Override
	public Object eval(String script, String key, List<String> paramList) {
		return jedis.getShard(key).eval(script, Collections.singletonList(key), paramList);
	}

	@Override
	public Object eval(String script, int keyCount, String... params) {
		// the shard of the first key runs the script
		Jedis shard = keyCount > 0 ? jedis.getShard(params[0]) : jedis.getAllShards().iterator().next();
		return shard.eval(script, keyCount, params);
	}
}
