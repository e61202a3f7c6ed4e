/*
 * Wraps one Jedis connection as a JedisClient by passing each command straight to it. close()
 * first removes the client from CloseableJedisClientManager and then closes the connection. The
 * two static helpers are shared with ShardedJedisClient: setParams turns the legacy string or byte
 * flags into SetParams, and parseInfo turns an INFO reply into a map.
 */
package kd.bos.redis.wrapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.util.SafeEncoder;
import redis.clients.jedis.util.Slowlog;

/**
 * A JedisClient on one pooled Jedis connection; close() returns it to its pool.
 */
@SuppressWarnings("rawtypes")
public class CommonJedisClient extends AbstractJedisCommandsClient<Jedis> {

	public CommonJedisClient(Jedis jedis) {
		super(jedis);
	}

	@Override
	public Set<String> keys(String key) {
		return jedis.keys(key);
	}

	@Override
	public List<String> blpop(String arg) {
		return jedis.blpop(arg);
	}

	@Override
	public List<String> brpop(String arg) {
		return jedis.brpop(arg);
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
		jedis.select(db);
	}

	@Override
	public List<Map> getRedisInfo() {
		// Wrapped in a one-element list so callers handle it like the sharded client, which
		// returns one map per shard.
		return Collections.singletonList(parseInfo(jedis.info()));
	}

	@Override
	public List<Slowlog> getLogs(long entries) {
		return jedis.slowlogGet(entries);
	}

	@Override
	public Long dbSize() {
		return jedis.dbSize();
	}

	@Override
	public Object eval(String script, String key, List<String> paramList) {
		// The single key becomes KEYS[1] in the script and paramList becomes ARGV.
		return jedis.eval(script, Collections.singletonList(key), paramList);
	}

	@Override
	public Object eval(String script, int keyCount, String... params) {
		return jedis.eval(script, keyCount, params);
	}

	/**
	 * The legacy SET options: nxxx is NX or XX, expx is EX (seconds) or PX (milliseconds); either may be null.
	 */
	static SetParams setParams(String nxxx, String expx, long time) {
		SetParams params = SetParams.setParams();
		// Matching ignores case, so "nx" and "ex" with 60 give NX plus a 60-second expiry. A null
		// or unknown flag adds nothing, and time is used only when expx is EX or PX.
		if ("NX".equalsIgnoreCase(nxxx)) {
			params.nx();
		} else if ("XX".equalsIgnoreCase(nxxx)) {
			params.xx();
		}
		if ("EX".equalsIgnoreCase(expx)) {
			params.ex(time);
		} else if ("PX".equalsIgnoreCase(expx)) {
			params.px(time);
		}
		return params;
	}

	static SetParams setParams(byte[] nxxx, byte[] expx, long time) {
		// Null flags stay null so the string overload treats them as absent.
		return setParams(nxxx == null ? null : SafeEncoder.encode(nxxx), expx == null ? null : SafeEncoder.encode(expx), time);
	}

	/**
	 * The "name:value" lines of an INFO reply; section headers and blank lines are left out.
	 */
	static Map<String, String> parseInfo(String info) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String line : info.split("\r?\n")) {
			int i = line.indexOf(':');
			// The i > 0 test drops blank lines, lines with no colon and lines that start with one,
			// so "connected_clients:3" gives key connected_clients and value 3. A repeated name
			// keeps its last value, and LinkedHashMap keeps the reply's order.
			if (i > 0 && !line.startsWith("#")) {
				map.put(line.substring(0, i), line.substring(i + 1).trim());
			}
		}
		return map;
	}
}
