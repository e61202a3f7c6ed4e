/*
 * Singleton marker serialized in place of null; decode in RedisFunctionBase turns it back into
 * null.
 */
package kd.bos.xdb.eventbus.redis;

import java.io.Serializable;

/**
 * 填充NullValue代替null值，解码时还原为null。
 */
public final class NullValue implements Serializable {

	private static final long serialVersionUID = 228209337343451512L;
	public static final NullValue INSTANCE = new NullValue();

	private NullValue() {
	}

	@Override
	public String toString() {
		return "NULL";
	}

}
