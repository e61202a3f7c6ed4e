/*
 * Gives Oracle 9i its own shared hint formatter, which inherits all of its formatting from
 * OracleHints.
 */
package kd.bos.ksql.formater;

/**
 * Hints as Oracle 9i takes them.
 */
public class Oracle9iHints extends OracleHints {
	private static final Oracle9iHints INSTANCE = new Oracle9iHints();

	protected Oracle9iHints() {
	}

	public static Oracle9iHints getInstance() {
		return INSTANCE;
	}
}
