/*
 * Maps numeric database types to sets of translators, which are built once in a static block, and
 * then asks the chosen set for the translator of one function.
 */
package kd.bos.ksql.function;

import java.util.HashMap;
import java.util.Map;
import kd.bos.ksql.function.yasdb.YasDBFunctionFactoryBean;

/**
 * Picks the function translators of a database type (20 is YasDB).
 */
public final class FunctionFactory {
	private static final Map<Integer, FunctionFactoryBean> BEANS = new HashMap<>();

	static {
		BEANS.put(20, new YasDBFunctionFactoryBean());
	}

	private FunctionFactory() {
	}

	public static KSQLFunction build(int dbType, KSQLFunctionType functionType) {
		FunctionFactoryBean bean = BEANS.get(dbType);
		// A type with no registered set fails at once instead of returning null, so callers may
		// ask only for registered types.
		if (bean == null) {
			throw new IllegalArgumentException("no function translators for database type " + dbType);
		}
		return bean.getFunction(functionType);
	}
}
