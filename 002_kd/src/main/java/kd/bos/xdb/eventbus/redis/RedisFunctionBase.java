/*
 * Encodes Redis keys and values for stores. A key becomes the fixed prefix plus the key, as
 * default-charset bytes. A value is Hessian2-serialized through gzip. getJedis looks up the client
 * from the redis.serversForCache system property on every call. encode and decode are inverses:
 * null becomes an empty array, and empty or NullValue data comes back as null.
 */
package kd.bos.xdb.eventbus.redis;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * redis函数基类，封装了一些基本操作。</p>
 */
/*package*/ class RedisFunctionBase implements XDBLogable {

	private static final byte[] EMPTY_BS = new byte[0];
	private static final String REDIS_CACHE_URL_KEY = "redis.serversForCache";
	private final String keyPrefix;
	private final int keyPrefixLen;

	protected RedisFunctionBase(String keyPrefix) {
		this.keyPrefix = keyPrefix;
		this.keyPrefixLen = keyPrefix.length();
	}

	protected final byte[] encodeKey(String key) {
		return toBytes(keyPrefix + key);
	}

	protected final String decodeKey(byte[] bs) {
		// Strips the prefix by character count, so the bytes must start with this store's prefix:
		// prefix "c#" with the bytes of "c#k1" gives "k1".
		return new String(bs).substring(keyPrefixLen);
	}

	protected final byte[] toBytes(String key) {
		return key.getBytes();
	}

	protected final JedisClient getJedis() {
		return RedisFactory.getJedisClient(System.getProperty(REDIS_CACHE_URL_KEY));
	}

	/**
	 * 编码成为二进制数据，包含Gzip压缩操作。
	 * 
	 * @param object 存储对象。
	 * @return 返回编码后的二进制数据。
	 */
	protected final byte[] encode(Object object) {
		// null encodes to zero bytes with no gzip header, which decode returns as null.
		if (object == null) {
			return EMPTY_BS;
		}
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bos);) {
			Hessian2Output output = new Hessian2Output(gzipOutputStream);
			output.writeObject(object);
			output.getBytesOutputStream().flush();
			output.close();
			// finish writes the gzip trailer before the buffer is read; without it the bytes would
			// not form a complete gzip stream.
			gzipOutputStream.finish();
			return bos.toByteArray();
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * 对二进制数据进行反编码。
	 * 
	 * @param bs 载入的二进制数据。
	 * @return 返回对象本身。
	 */
	protected final Object decode(byte[] bs) {
		if (bs == null || bs.length == 0) {
			return null;
		}
		try (InputStream stream = new ByteArrayInputStream(bs);
				GZIPInputStream gzipInputStream = new GZIPInputStream(stream);) {
			Hessian2Input input = new Hessian2Input(gzipInputStream);
			Object ret = input.readObject();
			input.close();
			return (ret instanceof NullValue) ? null : ret;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
