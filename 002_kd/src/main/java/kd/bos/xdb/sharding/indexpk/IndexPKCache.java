/*
 * Caches a long index per primary key for each table, and supplies unwrapPK to reduce a key
 * parameter to one plain value.
 */
package kd.bos.xdb.sharding.indexpk;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;

public interface IndexPKCache {
	void initCache(String tableName);

	void set(String tableName, long index, Object... pks);

	Long get(ActionMetric am, String tableName, Object pk);

	Map<Object, Long> get(ActionMetric am, String tableName, Object... pks);

	void clear(String... tableName);

	void clearParentPk(String tableName, Object pk);

	/**
	 * First unwraps a SelfSetParameter. An Iterable or array is accepted only if it holds exactly
	 * one element, and that element is returned, unwrapped once more if needed. For example, a
	 * list holding 42 gives 42, while an empty list or an array of 1 and 2 throws
	 * IllegalArgumentException. Anything else, null included, is returned unchanged.
	 */
	default Object unwrapPK(Object pk) {
		if (pk instanceof SelfSetParameter) {
			pk = ((SelfSetParameter) pk).getValue();
		}
		if (pk instanceof Iterable) {
			Iterator<Object> iter = ((Iterable<Object>) pk).iterator();
			Object ret = null;
			if (iter.hasNext()) {
				ret = iter.next();
				if (!iter.hasNext()) {
					if (ret instanceof SelfSetParameter) {
						ret = ((SelfSetParameter) ret).getValue();
					}
					return ret;
				}
			}
			throw new IllegalArgumentException("Illegal PK value: " + pk);
		} else if (pk != null && pk.getClass().isArray()) {
			if (Array.getLength(pk) == 1) {
				Object ret = Array.get(pk, 0);
				if (ret instanceof SelfSetParameter) {
					ret = ((SelfSetParameter) ret).getValue();
				}
				return ret;
			}
			throw new IllegalArgumentException("Illegal PK value: " + pk);
		}
		return pk;
	}
}
