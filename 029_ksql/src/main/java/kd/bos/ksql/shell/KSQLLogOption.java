/*
 * Hands out one shared instance; the getter rereads the property on each call, and any value but a
 * case-insensitive "true" means off.
 */
package kd.bos.ksql.shell;

/**
 * Logging options: ksql.log.statementExecuteError (default true) logs failed statements.
 */
public class KSQLLogOption {
	private static final KSQLLogOption OPTION = new KSQLLogOption();

	public static KSQLLogOption getOption() {
		return OPTION;
	}

	public boolean isLogStatementExecuteError() {
		return Boolean.parseBoolean(System.getProperty("ksql.log.statementExecuteError", "true"));
	}
}
