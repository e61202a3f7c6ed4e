/*
 * Maps aggregate method names (SUM, MAX, MIN, COUNT), matched case-insensitively, to shared
 * stateless functions that combine two partial values of one column, so a caller can fold a column
 * across rows from several shards. SUM, MAX and MIN treat a null operand as absent and return the
 * other one, while COUNT expects two numbers.
 */
package kd.bos.xdb.merge.groupby;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.merge.resultset.ObjectConverter;

public class AggregateFunctionFactory {

	private final static Map<String, AggregateFunction> funcMap = new HashMap<>();

	static {
		funcMap.put("SUM", new SUM());
		funcMap.put("MAX", new MAX());
		funcMap.put("MIN", new MIN());
		funcMap.put("COUNT", new COUNT());
	}

	public static AggregateFunction getAggregateFunction(String methodName) {
		// Upper-casing lets "sum" and "Sum" find the same entry; any other name throws
		// UnsupportedOperationException with a localized message.
		AggregateFunction func = funcMap.get(methodName.toUpperCase());
		if (func == null) {
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AggregateFunctionFactory_0", "不支持聚合函数:{0}", methodName));
		}
		return func;
	}

	private static class SUM implements AggregateFunction {

		@Override
		public Object agg(Object obj1, Object obj2, Class<?> type) {
			if (obj1 == null) {
				return obj2;
			}
			if (obj2 == null) {
				return obj1;
			}
			// Integer columns add as int and long columns as long, whatever Number subclass each
			// operand is, e.g. Long 3 and Integer 4 under Integer.class give Integer 7.
			if (type == int.class || type == Integer.class) {
				return ((Number) obj1).intValue() + ((Number) obj2).intValue();
			}
			if (type == long.class || type == Long.class) {
				return ((Number) obj1).longValue() + ((Number) obj2).longValue();
			}
			// Types other than int and long are added as BigDecimal, keeping BigDecimal and
			// BigInteger values exact, then converted to the column class.
			BigDecimal bd1 = toBigDecimal((Number) obj1);
			BigDecimal bd2 = toBigDecimal((Number) obj2);
			return ObjectConverter.convert(bd1.add(bd2), type);
		}

		private static BigDecimal toBigDecimal(Number n) {
			if (n instanceof BigDecimal) {
				return (BigDecimal) n;
			}
			if (n instanceof BigInteger) {
				return new BigDecimal((BigInteger) n);
			}
			// Other Number types go through double, and BigDecimal.valueOf uses the double's
			// shortest decimal string, so 0.1f comes in as its double value rather than a long
			// binary expansion.
			return BigDecimal.valueOf(n.doubleValue());
		}
	}

	private static class MAX implements AggregateFunction {

		@Override
		public Object agg(Object obj1, Object obj2, Class<?> type) {
			// Ties keep obj1; a null value yields the other; both must be comparable with each other.
			if (obj1 == null) {
				return obj2;
			}
			if (obj2 == null) {
				return obj1;
			}
			// The raw Comparable cast throws ClassCastException for values that are not
			// Comparable.
			if (((Comparable) obj1).compareTo(obj2) < 0) {
				return obj2;
			}
			return obj1;
		}
	}

	private static class MIN implements AggregateFunction {

		@Override
		public Object agg(Object obj1, Object obj2, Class<?> type) {
			if (obj1 == null) {
				return obj2;
			}
			if (obj2 == null) {
				return obj1;
			}
			// Using <= keeps obj1 on ties, matching MAX.
			if (((Comparable) obj1).compareTo(obj2) <= 0) {
				return obj1;
			}
			return obj2;
		}
	}

	private static class COUNT implements AggregateFunction {

		@Override
		public Object agg(Object obj1, Object obj2, Class<?> type) {
			// Both partial counts must be non-null numbers and are added as int, e.g. shard counts
			// 5 and 7 give Integer 12.
			return ((Number) obj1).intValue() + ((Number) obj2).intValue();
		}
	}

}
