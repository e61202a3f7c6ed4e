/*
 * Provides Oracle's shared hint formatter; the hint text is produced unchanged by the formatting
 * inherited from DMHints.
 */
package kd.bos.ksql.formater;

/**
 * Hints in Oracle's /*+ ... *&#47; form.
 */
public class OracleHints extends DMHints {
	private static final OracleHints INSTANCE = new OracleHints();

	protected OracleHints() {
	}

	public static OracleHints getInstance() {
		return INSTANCE;
	}
}
