/*
 * DB2 switches. Each method rereads its system property on every call, so a changed property takes
 * effect on the next call.
 */
package kd.bos.ksql;

/**
 * DB2 settings of the translator, from system properties.
 */
public final class KSqlUtil {
	private KSqlUtil() {
	}

	/** ICU collation is installed, so Chinese ordering can use COLLATION_KEY. */
	public static boolean isICUEnableInDb2() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case, so an
		// unset property means false.
		return Boolean.getBoolean("ksql.db2.icu.enable");
	}

	public static boolean isICUinDb2UseCOLLATION_KEY_BIT() {
		return Boolean.getBoolean("ksql.db2.icu.collation_key_bit");
	}

	public static boolean isAutoReorgWhenAlterTableInDB2() {
		// Unlike the others, this one defaults to true. Any set value other than "true" in some
		// case turns it off.
		return Boolean.parseBoolean(System.getProperty("ksql.db2.alter.autoreorg", "true"));
	}

	public static boolean isAlterTableWithProcedureInDB2() {
		return Boolean.getBoolean("ksql.db2.alter.procedure");
	}
}
