/*
 * Maps JDBC java.sql.Types codes to the Java class that SUM uses to choose its arithmetic: BIT
 * through INTEGER become Integer, BIGINT becomes Long, the floating and decimal codes become
 * BigDecimal, and the date and time codes become Date.
 */
package kd.bos.xdb.merge.groupby;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class AggregateTypeClass {
	private static Map<Integer, Class<?>> typeMap = new HashMap<Integer, Class<?>>();

	static {
		typeMap.put(Types.BIT, Integer.class);
		typeMap.put(Types.TINYINT, Integer.class);
		typeMap.put(Types.SMALLINT, Integer.class);
		typeMap.put(Types.INTEGER, Integer.class);
		typeMap.put(Types.BIGINT, Long.class);
		typeMap.put(Types.FLOAT, BigDecimal.class);
		typeMap.put(Types.REAL, BigDecimal.class);
		typeMap.put(Types.DOUBLE, BigDecimal.class);
		typeMap.put(Types.NUMERIC, BigDecimal.class);
		typeMap.put(Types.DECIMAL, BigDecimal.class);

		typeMap.put(Types.DATE, Date.class);
		typeMap.put(Types.TIME, Date.class);
		typeMap.put(Types.TIMESTAMP, Date.class);
		typeMap.put(Types.TIME_WITH_TIMEZONE, Date.class);
		typeMap.put(Types.TIMESTAMP_WITH_TIMEZONE, Date.class);
	}

	static Class<?> getClass(int type) {
		Class<?> ret = typeMap.get(type);
		// Any unlisted code, such as VARCHAR, falls back to String.class, so callers never receive
		// null.
		return ret == null ? String.class : ret;
	}
}
