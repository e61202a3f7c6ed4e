/*
 * Stateless singleton that swaps null for a private marker on the way in and back to null on the
 * way out.
 */
package kd.bos.cache.ehcache.valueholder;

/**
 * Wraps values for the local caches: Ehcache keeps no null, so a null is stored as a marker and
 * read back as null.
 */
public class ValueHolderFactory {

	private static final ValueHolderFactory INSTANCE = new ValueHolderFactory();

	/**
	 * One shared marker; it is Serializable so a cache that serializes values can still hold it,
	 * and originValue recognizes it by instanceof rather than identity, so a deserialized copy
	 * still reads back as null.
	 */
	private static final Object NULL_VALUE = new NullValue();

	public static ValueHolderFactory get() {
		return INSTANCE;
	}

	public Object holdValue(Object value) {
		return value == null ? NULL_VALUE : value;
	}

	public Object originValue(Object holder) {
		return holder instanceof NullValue ? null : holder;
	}

	private static final class NullValue implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
