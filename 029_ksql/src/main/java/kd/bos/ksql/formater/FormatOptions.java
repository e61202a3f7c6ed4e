/*
 * Holds the settings of one formatting pass as plain fields read through getters.
 */
package kd.bos.ksql.formater;

/**
 * Settings of one formatting pass: schemas, temp tablespace and whether real column names go into the context.
 */
public class FormatOptions {
	/**
	 * The three string settings have no setter in this class, so a freshly built instance returns
	 * null for each of them.
	 */
	private String dbSchema;
	private String tableSchema;
	private String tempTableSpace;
	/**
	 * Defaults to false; this is the only setting here that can be changed after construction.
	 */
	private boolean saveColumnName2Context;

	public String getDbSchema() {
		return dbSchema;
	}

	public String getTableSchema() {
		return tableSchema;
	}

	public String getTempTableSpace() {
		return tempTableSpace;
	}

	public boolean isSaveColumnName2Context() {
		return saveColumnName2Context;
	}

	public void setSaveColumnName2Context(boolean saveColumnName2Context) {
		this.saveColumnName2Context = saveColumnName2Context;
	}
}
