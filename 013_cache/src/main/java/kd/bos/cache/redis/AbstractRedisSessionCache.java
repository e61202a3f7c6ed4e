/*
 * Base for Redis-backed Cacheable implementations that hands out JedisClient wrappers in one of
 * two modes and maps Jedis failures to platform error codes. Subclasses supply the client and the
 * URL. In single mode getJedis builds a new wrapper on every call; in pipelined mode it shares one
 * wrapper, which is rebuilt when it is null or closed. A read-write lock orders this: getJedis
 * reads the mode under the read lock, while mode switches and flushes hold the write lock. As a
 * result, buffered pipeline commands are synced before the shared wrapper or the mode changes.
 */
package kd.bos.cache.redis;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.cache.Cacheable;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import redis.clients.jedis.exceptions.InvalidURIException;
import redis.clients.jedis.exceptions.JedisAskDataException;
import redis.clients.jedis.exceptions.JedisBusyException;
import redis.clients.jedis.exceptions.JedisClusterException;
import redis.clients.jedis.exceptions.JedisClusterMaxAttemptsException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.jedis.exceptions.JedisNoReachableClusterNodeException;
import redis.clients.jedis.exceptions.JedisNoScriptException;
import redis.clients.jedis.exceptions.JedisRedirectionException;

public abstract class AbstractRedisSessionCache implements Cacheable {

	/**
	 * Keyed by simple class name, so lookup matches the exact class only; a JedisException
	 * subclass missing here falls back to jedisUnkownException.
	 */
	private static final Map<String, ErrorCode> JEDISEXCEPTION_MAPPER_ERRORCODE = new HashMap<>();

	/**
	 * Static, so it is shared by every instance and records each Redis URL at most once.
	 */
	private static final Set<String> LISTENED_URL_SET = new CopyOnWriteArraySet<>();

	/**
	 * The shared wrapper used in pipelined mode; it stays null in single mode after singleMode()
	 * runs.
	 */
	private JedisClientWrapper jedisClientWrapper = null;

	protected abstract JedisClient createJedisClient();

	protected boolean isUrlListened() {
		String redisUrl = getRedisUrl();
		if (LISTENED_URL_SET.contains(redisUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only for the first caller that adds a given URL, across all instances, because
	 * the set is static.
	 */
	protected synchronized boolean listenUrl() {
		return LISTENED_URL_SET.add(getRedisUrl());
	}

	/**
	 * Turns a KDException caused by a JedisConnectionException into redisNotAvailable and rethrows
	 * any other KDException unchanged; pipelinedMode and syncAndReturn call createJedisClient
	 * directly and skip this conversion.
	 */
	private JedisClient createJedisClient1() {
		try {
			return createJedisClient();
		} catch (KDException e) {
			Throwable cause = e.getCause();
			if (cause instanceof JedisConnectionException) {
				throw new KDException(BosErrorCode.redisNotAvailable, new Object[] { cause });
			} else {
				throw e;
			}
		}
	}

	protected abstract String getRedisUrl();

	/**
	 * 检查session有效性
	 */
	abstract boolean isSessionable();

	/**
	 * 该锁用于控制管道模式下的使用会在前一个任务结束之后结束.
	 */
	private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rlock = rwlock.readLock();
	private ReentrantReadWriteLock.WriteLock wlock = rwlock.writeLock();

	protected final JedisClient getJedis() {
		try {
			// The read lock makes this wait while a mode switch holds the write lock, so the mode
			// read here is never half-changed.
			rlock.lock();
			if (RedisMode.single == mode) {
				// The caller owns this per-call wrapper and must release it.
				return new JedisClientWrapper(createJedisClient1(), mode);
			}
		} finally {
			rlock.unlock();
		}

		// Checked once without the write lock and again under it, so only one thread replaces a
		// missing or closed shared wrapper.
		if (jedisClientWrapper == null || jedisClientWrapper.isClosed()) {
			try {
				wlock.lock();
				if (jedisClientWrapper == null || jedisClientWrapper.isClosed()) {
					jedisClientWrapper = new JedisClientWrapper(createJedisClient1(), mode);
				}
				return jedisClientWrapper;
			} finally {
				wlock.unlock();
			}
		}
		return jedisClientWrapper;
	}

	private RedisMode mode = RedisMode.single;

	static {
		// Connection failures, unreachable cluster nodes and exhausted cluster retries all map to
		// redisNotAvailable.
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(InvalidURIException.class.getSimpleName(),
				BosErrorCode.jedisInvalidURIException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisAskDataException.class.getSimpleName(),
				BosErrorCode.jedisAskDataException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisBusyException.class.getSimpleName(), BosErrorCode.jedisBusyException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisClusterException.class.getSimpleName(),
				BosErrorCode.jedisClusterException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisConnectionException.class.getSimpleName(),
				BosErrorCode.redisNotAvailable);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisDataException.class.getSimpleName(), BosErrorCode.jedisDataException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisMovedDataException.class.getSimpleName(),
				BosErrorCode.jedisMovedDataException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisNoReachableClusterNodeException.class.getSimpleName(),
				BosErrorCode.redisNotAvailable);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisNoScriptException.class.getSimpleName(),
				BosErrorCode.jedisNoScriptException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisRedirectionException.class.getSimpleName(),
				BosErrorCode.jedisRedirectionException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisException.class.getSimpleName(), BosErrorCode.jedisException);
		JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisClusterMaxAttemptsException.class.getSimpleName(),
				BosErrorCode.redisNotAvailable);
	}

	/**
	 * 切换到管道模式: 先同步已缓冲的命令, 再以管道模式创建新的客户端.
	 */
	@Override
	public final void pipelinedMode() {
		try {
			wlock.lock();
			if (RedisMode.pipelined == mode) {
				return;
			}
			// Flushes any shared wrapper; because the mode is still single here, syncAndReturn
			// replaces it with a single-mode wrapper.
			syncAndReturn();
			mode = RedisMode.pipelined;
			// That single-mode replacement is closed before the pipelined wrapper takes its place.
			release(jedisClientWrapper, false);
			jedisClientWrapper = new JedisClientWrapper(createJedisClient(), mode);
		} finally {
			wlock.unlock();
		}
	}

	@Override
	public final void singleMode() {
		try {
			wlock.lock();
			if (RedisMode.single == mode) {
				return;
			}
			syncAndReturn();
			mode = RedisMode.single;
			// The wrapper syncAndReturn just made is pipelined, so close() would keep its client
			// open; its own flush of no commands closes it. Single mode uses no shared wrapper.
			jedisClientWrapper.syncAndReturn();
			jedisClientWrapper = null;
		} finally {
			wlock.unlock();
		}
	}

	@Override
	public final List<Object> syncAndReturn() {
		try {
			wlock.lock();
			List<Object> ls = null;
			// Returns null when there is no shared wrapper, for example in single mode after
			// singleMode().
			if (jedisClientWrapper != null) {
				try {
					ls = jedisClientWrapper.syncAndReturn();
				} finally {
					// Done in finally so that a flush that throws still leaves a fresh wrapper in
					// the current mode; the flushed wrapper is never reused.
					jedisClientWrapper = new JedisClientWrapper(createJedisClient(), mode);
				}
			}
			return ls;
		} finally {
			wlock.unlock();
		}
	}

	public void syncAndClose() {
		try {
			wlock.lock();
			// Unlike syncAndReturn, this creates no replacement, so the field keeps the flushed
			// wrapper until getJedis finds it closed.
			if (jedisClientWrapper != null) {
				jedisClientWrapper.syncAndReturn();
			}
		} finally {
			wlock.unlock();

		}
	}

	protected final void release(JedisClientWrapper wrapper, boolean isBroken) {
		// A null or already-closed wrapper is skipped; only an open one is closed.
		if (wrapper == null || wrapper.isClosed()) {
			// do nothing
		} else {
			wrapper.close();
		}
	}

	/**
	 * 组装jedis执行期的异常
	 *
	 * @param ex   执行期捕获的真实异常
	 * @param opt  额外的描述信息
	 * @param args 参数
	 */
	protected Pair<ErrorCode, String> buildJedisExceptionInfo(Exception ex, String opt, Object... args) {
		String msg = "";
		ErrorCode errorCode = BosErrorCode.otherUnknow;

		// For example, opt "hget" with args "k1" and the UTF-8 bytes of "k2" gives the suffix
		// ":[hget][keys=>k1,k2]".
		String appendOpt = StringUtils.isBlank(opt) ? "" : ":[" + opt + "]";
		String appendKeys = "";
		if (args != null && args.length > 0) {
			String argsFormat = "[keys=>%s]";
			List<String> argsList = new ArrayList<>(args.length);
			for (Object key : args) {
				// Byte arrays are decoded as UTF-8, String arrays go through Arrays.toString, and
				// null becomes "null".
				if (key instanceof byte[]) {
					argsList.add(new String((byte[]) key, StandardCharsets.UTF_8));
				} else if (key instanceof String[]) {
					argsList.add(Arrays.toString((String[]) key));
				} else {
					argsList.add(key == null ? "null" : key.toString());
				}
			}
			appendKeys = String.format(argsFormat, String.join(",", argsList));
		}

		// Jedis messages get no class-name prefix because the error code already names the type; a
		// ConnectException gives redisConnection, raised to redisNotAvailable when the status
		// manager flags this URL.
		if (ex instanceof JedisException) {
			errorCode = JEDISEXCEPTION_MAPPER_ERRORCODE.get(ex.getClass().getSimpleName());
			if (errorCode == null) {
				errorCode = BosErrorCode.jedisUnkownException;
			}
		}
		// 自定义解析连接异常
		else if (ex instanceof ConnectException) {
			errorCode = BosErrorCode.redisConnection;
			if (ComponentStatusManager.isException(getRedisUrl())) {
				errorCode = BosErrorCode.redisNotAvailable;
			}
		} else {
			// Other exceptions keep otherUnknow; for example IllegalStateException("x") with opt
			// "get" gives "IllegalStateException: x:[get]".
			msg = ex != null ? ex.getClass().getSimpleName() + ": " : "";
		}

		// A null exception yields "Exception is null" with otherUnknow.
		msg += ex != null ? ex.getMessage() : "Exception is null";
		msg += appendOpt;
		msg += appendKeys;
		return new Pair<>(errorCode, msg);
	}

	@Override
	public String toString() {
		return "current used mode is : " + mode.name();
	}
}
