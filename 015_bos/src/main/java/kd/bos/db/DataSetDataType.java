/*
 * Maps the Java class a JDBC column reads as to a DataSet DataType. Exact matches against TYPES
 * come first, then the widening rules for related classes, and UnknownType is the fallback.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.algo.DataType;

/**
 * The DataSet type of a JDBC column's Java class.
 */
class DataSetDataType {

	private static final DataType[] TYPES = { DataType.BooleanType, DataType.StringType, DataType.IntegerType,
			DataType.LongType, DataType.DoubleType, DataType.BigDecimalType, DataType.TimestampType,
			DataType.DateType };

	private DataSetDataType() {
	}

	/**
	 * Narrower numbers widen (Short, Byte to Integer; Float to Double; BigInteger to BigDecimal),
	 * java.sql.Date and Time count as dates, any other class is UnknownType.
	 */
	static DataType getDataType(Class<?> cls) {
		// Exact class match first, so for example Integer.class gives IntegerType without reaching
		// the rules below.
		for (DataType t : TYPES) {
			if (t.getJavaType() == cls) {
				return t;
			}
		}
		if (cls == Short.class || cls == Byte.class) {
			return DataType.IntegerType;
		}
		if (cls == Float.class) {
			return DataType.DoubleType;
		}
		// Subclasses of BigDecimal also match, as does BigInteger.
		if (cls == BigInteger.class || BigDecimal.class.isAssignableFrom(cls)) {
			return DataType.BigDecimalType;
		}
		if (java.util.Date.class.isAssignableFrom(cls)) {
			// Any Date subclass: Timestamp or its subclasses give TimestampType, while
			// java.sql.Time gives DateType.
			return java.sql.Timestamp.class.isAssignableFrom(cls) ? DataType.TimestampType : DataType.DateType;
		}
		if (CharSequence.class.isAssignableFrom(cls)) {
			return DataType.StringType;
		}
		return DataType.UnknownType;
	}
}
