/*
 * Default parameter binder: maps each value class to a shared ParameterFiller and binds with
 * Types.OTHER unless the caller gives a type. A static table is seeded once with fillers for
 * common boxed, primitive, string, date, numeric and SelfSetParameter classes. getFiller first
 * routes well-known classes through fixed rules, then falls back to the table and the superclass
 * chain, caching what it finds. Because the table is static and getFiller writes to it, it is a
 * ConcurrentHashMap.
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

public class CommonParameterFiller extends AbstractParameterFiller {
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
		// Besides Object, this filler also serves Long, Integer, long and int, which have no
		// entries of their own in this table.
		fillerCache.put(Object.class, objectFiller);

		StringFiller stringFiller = new StringFiller();
		fillerCache.put(char.class, stringFiller);
		fillerCache.put(Character.class, stringFiller);
		fillerCache.put(String.class, stringFiller);
		// getFiller sends every enum class to the String filler by its own rule, before any table
		// lookup.
		fillerCache.put(Enum.class, stringFiller);

		BigDecimalFiller bigDecimalFiller = new BigDecimalFiller();
		fillerCache.put(BigDecimal.class, bigDecimalFiller);

		fillerCache.put(BigInteger.class, new BigIntegerFiller());
	}

	@Override
	public final void set(PreparedStatement pstmt, Object param, int idx) throws SQLException {
		// A null param is looked up as Object, so it is bound by the Object filler with
		// Types.OTHER.
		getFiller(null == param ? Object.class : param.getClass()).doFill(pstmt, param, idx, Types.OTHER);
	}

	@Override
	public final void set(PreparedStatement pstmt, Object param, int idx, int dataType) throws SQLException {
		getFiller(param == null ? Object.class : param.getClass()).doFill(pstmt, param, idx, dataType);
	}

	@Override
	protected final ParameterFiller getFiller(Class<?> cls) {
		// Long, Integer and their primitives share the Object filler here, whereas the OpenGauss
		// binder gives them dedicated fillers.
		if (cls == Long.class || cls == Integer.class || cls == long.class || cls == int.class || cls == Object.class) {
			return fillerCache.get(Object.class);
		} else if (cls == String.class || cls == Character.class || cls == char.class || Enum.class.isAssignableFrom(cls)) {
			return fillerCache.get(String.class);
		} else if (cls == BigDecimal.class || cls == Boolean.class || cls == boolean.class || cls == Timestamp.class) {
			return fillerCache.get(cls);
		} else if (Date.class.isAssignableFrom(cls)) {
			return fillerCache.get(Date.class);
		} else if (SelfSetParameter.class.isAssignableFrom(cls)) {
			return fillerCache.get(SelfSetParameter.class);
		} else if (cls == byte[].class || cls == Byte[].class) {
			return bytesFiller;
		} else if (cls.isArray() || Iterable.class.isAssignableFrom(cls)) {
			if (cls == byte[].class) {
				return bytesFiller;
			} else {
				return arrayFiller;
			}
		}

		// Remaining classes such as Double, Short, Byte, Float or BigInteger are looked up
		// directly. On a miss, the superclass chain is walked, and a hit is cached under both the
		// ancestor and the class, so a BigInteger subclass resolves directly the next time.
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
			// If no ancestor has an entry, a new ObjectFiller is returned.
			if (filler == null) {
				filler = new ObjectFiller();
				fillerCache.put(cls.getClass(), filler);
			}
		}
		return filler;
	}
}
