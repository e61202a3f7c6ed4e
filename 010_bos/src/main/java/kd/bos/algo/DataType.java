/*
 * Defines the algo column types, each carrying an integer ordinal and a name, with shared
 * instances exposed as constants. The ordinal drives the static logic: convertValue switches on it
 * to coerce a Java value, toSqlType and fromSqlType map it to and from java.sql.Types codes, and
 * equals and hashCode compare it alone. Subclasses supply size, SQL type, Java class,
 * compatibility checks and binary read and write on data streams. Strings for date and timestamp
 * types are parsed against a fixed list of patterns.
 */
package kd.bos.algo;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.DoubleType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.algo.datatype.UnknownType;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class DataType implements Serializable {

	private static final long serialVersionUID = 7577577815641844438L;

	/**
	 * These codes select the branches in convertValue and toSqlType and define equality, so each
	 * concrete type needs its own distinct ordinal.
	 */
	public static final int BooleanTypeOrdinal = 0;

	public static final int StringTypeOrdinal = 1;

	public static final int IntegerTypeOrdinal = 2;

	public static final int LongTypeOrdinal = 3;

	public static final int DoubleTypeOrdinal = 4;

	public static final int BigDecimalTypeOrdinal = 5;

	public static final int DateTypeOrdinal = 6;

	public static final int TimestampTypeOrdinal = 7;

	public static final int NullTypeOrdinal = 8;

	public static final int UnknownTypeOrdinal = 9;


	/**
	 * These two sit outside 0-9. convertValue handles only NumericTypeOrdinal, returning Number
	 * values unchanged, and AnyTypeOrdinal falls through to its default.
	 */
	public static final int AnyTypeOrdinal = 100;

	public static final int NumericTypeOrdinal = 200;

	public static final BooleanType BooleanType = new BooleanType();
	public static final StringType StringType = new StringType();
	public static final IntegerType IntegerType = new IntegerType();
	public static final LongType LongType = new LongType();
	@SdkInternal
	public static final DoubleType DoubleType = new DoubleType();
	public static final BigDecimalType BigDecimalType = new BigDecimalType();
	public static final DateType DateType = new DateType();
	public static final TimestampType TimestampType = new TimestampType();
	public static final NullType NullType = new NullType();
	@SdkInternal
	public static final UnknownType UnknownType = new UnknownType();

	public static final AnyType ANY_TYPE = AnyType.instance;

	/**
	 * Precision and scale are ignored; both overloads return the one shared BigDecimalType.
	 */
	public static BigDecimalType createBigDecimalType(int precision) {
		return BigDecimalType;
	}

	public static BigDecimalType createBigDecimalType(int precision, int scale) {
		return BigDecimalType;
	}

	protected final String name;

	public final int ordinal;

	protected DataType(int ordinal) {
		this(ordinal, null);
	}

	protected DataType(int ordinal, String name) {
		this.ordinal = ordinal;
		// A null name falls back to the runtime class's simple name, which getName, getSql and
		// toString then return.
		if (name == null) {
			name = this.getClass().getSimpleName();
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getSql() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@SdkInternal
	public int guessHeapSize(Object value) {
		return 0;
	}

	@SdkInternal
	public abstract int getFixedSize();

	public abstract int getSqlType();

	public abstract Class<?> getJavaType();

	public abstract boolean acceptsType(DataType dataType);

	public abstract void write(Object o, DataOutputStream out) throws IOException;

	public abstract Object read(DataInputStream in) throws IOException;

	public abstract void write(Object o, DataOutput out) throws IOException;

	public abstract Object read(DataInput in) throws IOException;

	public Object convertValue(Object value) {
		return convertValue(this, value);
	}

	public static Object convertValue(DataType dataType, Object value) {
		// Null converts to null for every target type, before any type check.
		if (value == null) {
			return null;
		}

		try {
			switch (dataType.ordinal) {
			case BooleanTypeOrdinal:
				if (value instanceof Boolean) {
					return (Boolean) value;
				} else if (value instanceof String) {
					// Strings are true for "true" in any letter case or for "1"; "yes" and "0"
					// give false.
					return Boolean.parseBoolean((String) value) || "1".equals(value);
				} else if (value instanceof Number) {
					// Numbers are true unless their toString is exactly "0". So Double 0.0 ("0.0")
					// and BigDecimal "0.00" both give true.
					return !"0".equals(value.toString());
				} else {
					throw new AlgoException("Can't not convert value to Boolean: " + value);
				}
			case StringTypeOrdinal:
				if (value instanceof String) {
					return (String) value;
				} else {
					return value.toString();
				}
			case IntegerTypeOrdinal:
				if (value instanceof Integer) {
					return (Integer) value;
				} else if (value instanceof Number) {
					// Narrows with intValue, which truncates and wraps. For example, 3.9 becomes 3
					// and Long 4294967297 (2^32+1) becomes 1.
					return ((Number) value).intValue();
				} else {
					// The string must be a whole integer. "3.5" throws NumberFormatException,
					// which the catch below rewraps.
					return Integer.valueOf(value.toString());
				}
			case LongTypeOrdinal:
				if (value instanceof Long) {
					return (Long) value;
				} else if (value instanceof Number) {
					return ((Number) value).longValue();
				} else {
					return Long.valueOf(value.toString());
				}
			case DoubleTypeOrdinal:
				if (value instanceof Double) {
					return (Double) value;
				} else if (value instanceof Number) {
					return ((Number) value).doubleValue();
				} else {
					return Double.valueOf(value.toString());
				}
			case BigDecimalTypeOrdinal:
				if (value instanceof BigDecimal) {
					return value;
				} else if (value instanceof Long) {
					return BigDecimal.valueOf((Long) value);
				} else if (value instanceof Integer) {
					return BigDecimal.valueOf((Integer) value);
				} else if (value instanceof Double) {
					// BigDecimal.valueOf(double) goes through Double.toString, so 0.1 stays 0.1
					// instead of its binary expansion.
					return BigDecimal.valueOf((Double) value);
				} else {
					// Float, Short, strings and other values are parsed from toString; non-numeric
					// text throws and is rewrapped.
					return new BigDecimal(value.toString());
				}
			case DateTypeOrdinal:
				if (value instanceof Date) {
					// Any Date subclass, including java.sql.Timestamp, is returned as is.
					return value;
				} else if (value instanceof Calendar) {
					return ((Calendar) value).getTime();
				} else if (value instanceof String) {
					Date date = toDate((String) value);
					if (date == null) {
						throw new AlgoException("Can't not convert value to Date:" + value);
					}
					return date;
				}
				throw new AlgoException("Can't not convert value to Date:" + value);

			case TimestampTypeOrdinal:
				if (value instanceof Timestamp) {
					return value;
				} else if (value instanceof String) {
					Date date = toDate((String) value);
					if (date == null) {
						throw new AlgoException("Can't not convert value to Timestamp:" + value);
					}
					return new Timestamp(date.getTime());
				} else if (value instanceof Date) {
					return new Timestamp(((Date) value).getTime());
				} else if (value instanceof Calendar) {
					return new Timestamp(((Calendar) value).getTimeInMillis());
				}
				throw new AlgoException("Can't not convert value to Timestamp:" + value);
			case NumericTypeOrdinal:
				if (value instanceof Number) {
					return value;
				}
				throw new AlgoException("Can't not convert value to Numeric:" + value);
			default:
				break; // fall
			}
		} catch (Exception e) {
			// Every failure in the switch, including the AlgoExceptions thrown above, is rewrapped
			// with a message naming the value and the target type name.
			throw new AlgoException(e, "Can't cast %s to %s", value.toString(), dataType.name);
		}
		return value;
	}

	/**
	 * Built anew on each call, so concurrent conversions never share a SimpleDateFormat, which is
	 * not thread-safe.
	 */
	private static SimpleDateFormat[] getDateFormats() {
		// Datetime patterns precede their date-only forms. Because parse accepts a leading prefix,
		// the date-only pattern would otherwise match first and drop the time.
		return new SimpleDateFormat[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
				new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
				new SimpleDateFormat("yyyy/MM/dd") };
	}

	private static Date toDate(String v) {
		if (v == null) {
			return null;
		}
		SimpleDateFormat[] formats = getDateFormats();
		// Returns the first successful parse, or null when all four patterns fail; text after a
		// matched prefix is ignored.
		for (int i = 0; i < formats.length; i++) {
			try {
				return formats[i].parse(v);
			} catch (ParseException e) {
				// try next format
			}
		}
		return null;
	}

	public boolean isAbstract() {
		return false;
	}

	/**
	 * map JDBC sql type to algo data type
	 * 
	 * @param sqlType
	 */
	public static DataType fromSqlType(int sqlType) {
		// REAL maps to BigDecimalType, while FLOAT and DOUBLE map to DoubleType. Any code not
		// listed, such as BLOB or TIME, throws.
		switch (sqlType) {
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
			return StringType;
		case Types.TINYINT:
		case Types.INTEGER:
		case Types.SMALLINT:
			return IntegerType;
		case Types.BIGINT:
			return LongType;
		case Types.NULL:
			return NullType;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.REAL:
			return BigDecimalType;
		case Types.FLOAT:
		case Types.DOUBLE:
			return DoubleType;
		case Types.BOOLEAN:
			return BooleanType;
		case Types.DATE:
			return DateType;
		case Types.TIMESTAMP:
			return TimestampType;
		}
		throw new AlgoException("Unsupported sqlType: " + sqlType);
	}

	public static int toSqlType(DataType dataType) {
		// Covers only the eight concrete types; null, unknown, any and numeric throw. Round trips
		// are not symmetric: CHAR becomes StringType and comes back as VARCHAR.
		switch (dataType.ordinal) {
		case BooleanTypeOrdinal:
			return Types.BOOLEAN;
		case StringTypeOrdinal:
			return Types.VARCHAR;
		case IntegerTypeOrdinal:
			return Types.INTEGER;
		case LongTypeOrdinal:
			return Types.BIGINT;
		case DoubleTypeOrdinal:
			return Types.DOUBLE;
		case BigDecimalTypeOrdinal:
			return Types.NUMERIC;
		case DateTypeOrdinal:
			return Types.DATE;
		case TimestampTypeOrdinal:
			return Types.TIMESTAMP;
		default:
			throw new AlgoException("Not support dataType:" + dataType.getName());
		}
	}

	@Override
	public boolean equals(Object x) {
		// Compares ordinals only, matching hashCode, so any two instances with the same ordinal
		// are equal whatever their names.
		return (x instanceof DataType) && (((DataType) x).ordinal == ordinal);
	}

	@Override
	public int hashCode() {
		return ordinal;
	}
}
