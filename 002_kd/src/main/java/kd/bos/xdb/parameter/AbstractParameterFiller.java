/*
 * Binds Java values to PreparedStatement placeholders. Subclasses pick a ParameterFiller per value
 * class through getFiller and implement the single-value set methods. fill binds a varargs list
 * starting at index 1, either one placeholder per argument or, in expand mode, spreading arrays
 * and iterables over consecutive placeholders through setExpand. Batch binding is handed to a
 * filler chosen by ParameterFillerFactory for the database type.
 */
package kd.bos.xdb.parameter;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;
import kd.bos.xdb.util.Pair;

public abstract class AbstractParameterFiller {
	/**
	 * 单参filler<br>
	 */
	public abstract void set(PreparedStatement pstmt, Object param, int idx) throws SQLException;

	/**
	 * 指定类型的单参filler<br>
	 */
	public abstract void set(PreparedStatement pstmt, Object param, int idx, int dataType) throws SQLException;

	/**
	 * 批参filler<br>
	 */
	public final void fillBatch(DBType dbType, boolean isExpand, PreparedStatement pstmt, List<Object[]> batchParams) throws SQLException {
		AbstractBatchFiller batchParamFiller = ParameterFillerFactory.getBatchSetter(dbType, isExpand, pstmt);
		batchParamFiller.fill(batchParams);
	}

	/**
	 * 静态参filler<br>
	 */
	public final void fill(boolean isExpand, PreparedStatement pstmt, Object... objs) throws SQLException {
		if (Objects.nonNull(objs) && objs.length > 0) {
			// JDBC parameter indexes start at 1. A null or empty objs binds nothing.
			int idx = 1;
			if (isExpand) {
				for (Object param : objs) {
					if (param == null) {
						pstmt.setObject(idx++, null);
					} else {
						// setExpand returns the next free index, so the arguments (5, [1,2,3])
						// bind 5 at index 1 and the array elements at 2, 3 and 4. A null filler is
						// passed for each argument, so every argument picks its own.
						idx = (int) setExpand(pstmt, param, idx, null).getKey();
					}
				}
			} else {
				for (Object param : objs) {
					if (param == null) {
						pstmt.setObject(idx++, null);
					} else {
						set(pstmt, param, idx++);
					}
				}
			}
		}
	}

	abstract ParameterFiller getFiller(Class<?> cls);

	/**
	 * 多参展开方式<br>
	 */
	@SuppressWarnings("unchecked")
	protected final Pair<Integer, ParameterFiller> setExpand(PreparedStatement pstmt, Object param, int idx, ParameterFiller filler)
			throws SQLException {
		Class<?> cls = param.getClass();
		// byte[] is excluded so that it stays a single binary parameter instead of one placeholder
		// per byte.
		if (cls.isArray() && cls != byte[].class) {
			int len = Array.getLength(param);
			for (int i = 0; i < len; i++) {
				Object val = Array.get(param, i);
				if (val == null) {
					pstmt.setObject(idx++, null);
				} else {
					// The filler is chosen from the first non-null element and reused for the
					// rest. A mixed-type array is therefore bound with the first element's filler,
					// while null elements go through setObject without choosing one.
					if (filler == null) {
						filler = getFiller(val.getClass());
					}
					filler.doFill(pstmt, val, idx++, Types.OTHER);
				}
			}
		} else if (Iterable.class.isAssignableFrom(cls)) {
			Iterator<Object> iter = ((Iterable<Object>) param).iterator();
			while (iter.hasNext()) {
				Object val = iter.next();
				if (val == null) {
					pstmt.setObject(idx++, null);
					continue;
				}
				if (filler == null) {
					filler = getFiller(val.getClass());
				}
				filler.doFill(pstmt, val, idx++, Types.OTHER);
			}
		}

		else {
			if (filler == null) {
				filler = getFiller(cls);
			}
			filler.doFill(pstmt, param, idx++, Types.OTHER);
		}

		// The key is the index after the last one used, and the value is the filler that was
		// chosen or passed in.
		return new Pair<>(idx, filler);
	}

}
