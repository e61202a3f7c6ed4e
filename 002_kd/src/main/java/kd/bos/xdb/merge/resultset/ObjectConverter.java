package kd.bos.xdb.merge.resultset;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Date;

/**
 * Converts a merged value to the Java type a getter or an aggregate asks for: numbers between
 * number types, text to numbers and back, and between the date-time types.
 */
public final class ObjectConverter {

	private ObjectConverter() {
	}

	/**
	 * Null stays null, and a value already of the type is returned as it is. A value that cannot
	 * be converted throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, Class<T> type) {
		if (value == null || type == Object.class || type.isInstance(value)) {
			return (T) value;
		}
		Class<?> t = wrap(type);
		if (t.isInstance(value)) {
			return (T) value;
		}
		Object ret;
		if (t == String.class) {
			ret = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
		} else if (Number.class.isAssignableFrom(t)) {
			ret = toNumber(toNumber(value), t);
		} else if (t == Boolean.class) {
			ret = value instanceof Number ? ((Number) value).intValue() != 0
					: "1".equals(value.toString().trim()) || Boolean.parseBoolean(value.toString().trim());
		} else if (Date.class.isAssignableFrom(t)) {
			ret = toDate(toTimestamp(value), t);
		} else if (t == byte[].class && value instanceof String) {
			ret = ((String) value).getBytes(StandardCharsets.UTF_8);
		} else {
			throw cannotConvert(value, type);
		}
		return (T) ret;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		}
		return type;
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			throw cannotConvert(value, Number.class);
		}
	}

	private static Object toNumber(Number n, Class<?> t) {
		if (t == Integer.class) {
			return n.intValue();
		} else if (t == Long.class) {
			return n.longValue();
		} else if (t == Double.class) {
			return n.doubleValue();
		} else if (t == Float.class) {
			return n.floatValue();
		} else if (t == Short.class) {
			return n.shortValue();
		} else if (t == Byte.class) {
			return n.byteValue();
		}
		BigDecimal bd;
		if (n instanceof BigDecimal) {
			bd = (BigDecimal) n;
		} else if (n instanceof BigInteger) {
			bd = new BigDecimal((BigInteger) n);
		} else if (n instanceof Double || n instanceof Float) {
			bd = BigDecimal.valueOf(n.doubleValue());
		} else {
			bd = BigDecimal.valueOf(n.longValue());
		}
		if (t == BigDecimal.class || t == Number.class) {
			return bd;
		} else if (t == BigInteger.class) {
			return bd.toBigInteger();
		}
		throw cannotConvert(n, t);
	}

	private static Timestamp toTimestamp(Object value) {
		if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		} else if (value instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) value);
		} else if (value instanceof LocalDate) {
			return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
		} else if (value instanceof LocalTime) {
			return Timestamp.valueOf(((LocalTime) value).atDate(LocalDate.of(1970, 1, 1)));
		} else if (value instanceof OffsetDateTime) {
			return Timestamp.from(((OffsetDateTime) value).toInstant());
		} else if (value instanceof Number) {
			return new Timestamp(((Number) value).longValue());
		}
		String s = value.toString().trim();
		try {
			return s.length() <= 10 ? Timestamp.valueOf(LocalDate.parse(s).atStartOfDay()) : Timestamp.valueOf(s);
		} catch (RuntimeException e) {
			throw cannotConvert(value, Timestamp.class);
		}
	}

	private static Date toDate(Timestamp ts, Class<?> t) {
		if (t == java.sql.Date.class) {
			return new java.sql.Date(ts.getTime());
		} else if (t == Time.class) {
			return new Time(ts.getTime());
		} else if (t == Timestamp.class) {
			return ts;
		}
		return new Date(ts.getTime());
	}

	private static ClassCastException cannotConvert(Object value, Class<?> type) {
		return new ClassCastException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
	}

}
