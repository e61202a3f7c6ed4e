/*
 * Configures the older DM formatter for Oracle by supplying Oracle's hint formatter and NUMBER as
 * the type of the declared counter.
 */
package kd.bos.ksql.formater;

/**
 * Oracle's SQL: the Oracle-compatible dialect of DMSQLFormaterOld, with Oracle hints.
 */
public class OracleSQLFormater extends DMSQLFormaterOld {
	public OracleSQLFormater() {
		this(null);
	}

	public OracleSQLFormater(StringBuilder sb) {
		super(sb);
	}

	@Override
	public OracleHints getHints() {
		return OracleHints.getInstance();
	}

	/** Type of the counter variable declared by the EXISTS form of IF. */
	protected String declareIntegerType() {
		return "NUMBER";
	}
}
