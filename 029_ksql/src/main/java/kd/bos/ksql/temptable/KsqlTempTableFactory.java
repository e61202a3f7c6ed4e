/*
 * Every caller gets the same KsqlTempTable, so sources registered by one caller serve all the
 * others.
 */
package kd.bos.ksql.temptable;

/**
 * Gives the temp-table maker that large XIN lists use.
 */
public final class KsqlTempTableFactory {
	private static final KsqlTempTable INSTANCE = new KsqlTempTable();

	private KsqlTempTableFactory() {
	}

	public static KsqlTempTable get() {
		return INSTANCE;
	}
}
