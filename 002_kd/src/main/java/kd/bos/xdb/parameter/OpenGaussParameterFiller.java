/*
 * Parameter binder that the factory uses for the gaussdb database type. It seeds the same
 * class-to-filler table as the default binder but adds dedicated Integer and Long fillers. Null
 * values are bound with setNull(Types.NULL) instead of going through a filler. A declared
 * Types.BIGINT or Types.INTEGER selects the Long or Integer filler whatever the value's class.
 * getFiller resolves classes in the same order: fixed rules, then table lookup, then a cached
 * superclass walk.
 */
package kd.bos.xdb.parameter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.parameter.common.ArrayFiller;
import kd.bos.xdb.parameter.common.BigDecimalFiller;
import kd.bos.xdb.parameter.common.BigIntegerFiller;
import kd.bos.xdb.parameter.common.BooleanFiller;
import kd.bos.xdb.parameter.common.ByteFiller;
import kd.bos.xdb.parameter.common.BytesFiller;
import kd.bos.xdb.parameter.common.DateFiller;
import kd.bos.xdb.parameter.common.DoubleFiller;
import kd.bos.xdb.parameter.common.FloatFiller;
import kd.bos.xdb.parameter.common.ObjectFiller;
import kd.bos.xdb.parameter.common.SelfSetParameterFiller;
import kd.bos.xdb.parameter.common.ShortFiller;
import kd.bos.xdb.parameter.common.StringFiller;
import kd.bos.xdb.parameter.common.TimestampFiller;
import kd.bos.xdb.parameter.opengauss.IntegerFiller;
import kd.bos.xdb.parameter.opengauss.LongFiller;

public class OpenGaussParameterFiller extends AbstractParameterFiller {
	private static final Map<Class<?>, ParameterFiller> fillerCache;

	/**
	 * Arrays and iterables are resolved to these two fillers by getFiller's rules rather than
	 * through the table.
	 */
	private static final BytesFiller bytesFiller = new BytesFiller();
	private static final ArrayFiller arrayFiller = new ArrayFiller();
	static {
		fillerCache = new ConcurrentHashMap<>();
		SelfSetParameterFiller selfFiller = new SelfSetParameterFiller();
		fillerCache.put(SelfSetParameter.class, selfFiller);

		ByteFiller byteFiller = new ByteFiller();
		fillerCache.put(Byte.class, byteFiller);
		fillerCache.put(byte.class, byteFiller);

		DateFiller dateFiller = new DateFiller();
		fillerCache.put(Date.class, dateFiller);
		fillerCache.put(java.sql.Date.class, dateFiller);

		TimestampFiller timestampFiller = new TimestampFiller();
		fillerCache.put(Timestamp.class, timestampFiller);

		BooleanFiller booleanFiller = new BooleanFiller();
		fillerCache.put(Boolean.class, booleanFiller);
		fillerCache.put(boolean.class, booleanFiller);

		DoubleFiller doubleFiller = new DoubleFiller();
		fillerCache.put(Double.class, doubleFiller);
		fillerCache.put(double.class, doubleFiller);

		FloatFiller floatFiller = new FloatFiller();
		fillerCache.put(Float.class, floatFiller);
		fillerCache.put(float.class, floatFiller);

		ShortFiller shortFiller = new ShortFiller();
		fillerCache.put(Short.class, shortFiller);
		fillerCache.put(short.class, shortFiller);

		ObjectFiller objectFiller = new ObjectFiller();
		fillerCache.put(Object.class, objectFiller);

		StringFiller stringFiller = new StringFiller();
		fillerCache.put(char.class, stringFiller);
		fillerCache.put(Character.class, stringFiller);
		fillerCache.put(String.class, stringFiller);
		fillerCache.put(Enum.class, stringFiller);

		BigDecimalFiller bigDecimalFiller = new BigDecimalFiller();
		fillerCache.put(BigDecimal.class, bigDecimalFiller);

		fillerCache.put(BigInteger.class, new BigIntegerFiller());

		/*=======opengaussfiller=======*/
		LongFiller longFiller = new LongFiller();
		// These entries are what separate this table from the default one. getFiller returns them
		// for Integer, int, Long and long, where the default binder uses the Object filler.
		IntegerFiller integerFiller = new IntegerFiller();
		fillerCache.put(Integer.class, integerFiller);
		fillerCache.put(int.class, integerFiller);

		fillerCache.put(Long.class, longFiller);
		fillerCache.put(long.class, longFiller);
	}

	@Override
	public final void set(PreparedStatement pstmt, Object param, int idx) throws SQLException {
		// Null is bound as SQL NULL with Types.NULL, so no filler ever receives a null value.
		if (null == param) {
			pstmt.setNull(idx, Types.NULL);
		} else {
			getFiller(param.getClass()).doFill(pstmt, param, idx, Types.OTHER);
		}
	}

	@Override
	public final void set(PreparedStatement pstmt, Object param, int idx, int dataType) throws SQLException {
		if (null == param) {
			pstmt.setNull(idx, Types.NULL);
		} else {
			// The declared type takes precedence over the value's class. For example, a String
			// "42" with Types.BIGINT goes to the Long filler, which receives both the value and
			// the type code.
			switch (dataType) {
			case Types.BIGINT:
				fillerCache.get(Long.class).doFill(pstmt, param, idx, dataType);
				break;
			case Types.INTEGER:
				fillerCache.get(Integer.class).doFill(pstmt, param, idx, dataType);
				break;
			default:
				getFiller(param.getClass()).doFill(pstmt, param, idx, dataType);
			}
		}
	}

	@Override
	protected final ParameterFiller getFiller(Class<?> cls) {
		// Each class listed here has its own table entry, so it is used as its own key, and Object
		// maps to the Object filler.
		if (cls == Object.class || cls == Long.class || cls == long.class || cls == Integer.class || cls == int.class
				|| cls == BigDecimal.class || cls == Boolean.class || cls == boolean.class || cls == Timestamp.class) {
			return fillerCache.get(cls);
		} else if (cls == String.class || cls == Character.class || cls == char.class || Enum.class.isAssignableFrom(cls)) {
			return fillerCache.get(String.class);
		} else if (Date.class.isAssignableFrom(cls)) {
			return fillerCache.get(Date.class);
		} else if (SelfSetParameter.class.isAssignableFrom(cls)) {
			return fillerCache.get(SelfSetParameter.class);
		}  else if (cls == byte[].class) {
			return bytesFiller;
		} else 	if (cls.isArray() || Iterable.class.isAssignableFrom(cls)) {
				return arrayFiller;
		}

		// Other classes are looked up directly, then along the superclass chain, and a hit is
		// stored under both the ancestor and the requested class. A BigDecimal subclass, for
		// example, misses the exact check above and resolves through this walk to the BigDecimal
		// filler.
		ParameterFiller filler = fillerCache.get(cls);
		if (filler == null) {
			Class<?> pcls = cls.getSuperclass();
			while (pcls != null) {
				filler = fillerCache.get(pcls);
				if (filler != null) {
					fillerCache.put(pcls, filler);
					fillerCache.put(cls, filler);
					break;
				}
				pcls = pcls.getSuperclass();
			}
			// If no ancestor has an entry, a new ObjectFiller becomes the result.
			if (filler == null) {
				filler = new ObjectFiller();
				fillerCache.put(cls.getClass(), filler);
			}
		}
		return filler;
	}
}
