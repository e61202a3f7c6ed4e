/*
 * Hands out one shared instance whose getters reread the system properties on every call, so a
 * changed value reaches later statements.
 */
package kd.bos.ksql.shell;

/**
 * Statement settings from system properties: ksql.fetchSize and ksql.sqlExecuteTimeout (seconds); 0 leaves the driver's.
 */
public class KSQLSettingFactory {
	private static final KSQLSettingFactory INSTANCE = new KSQLSettingFactory();

	public static KSQLSettingFactory getInstance() {
		return INSTANCE;
	}

	public int getFetchSize() {
		// A missing or non-numeric property also gives the default 0.
		return Integer.getInteger("ksql.fetchSize", 0);
	}

	public int getSQLExecute_TimeOut() {
		return Integer.getInteger("ksql.sqlExecuteTimeout", 0);
	}
}
