/*
 * Holds a dropped function's name, with any schema prefix split off into schema.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DROP FUNCTION [schema.]functionName.
 */
public class SqlDropFunctionStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String schema;
	public String functionName;
	private String dropWord, orgFunctionName;

	public SqlDropFunctionStmt(String functionName) {
		super(DROP_FUNCTION);
		// Splits at the last dot, so a.b.f gives schema a.b and name f. No dot, or a dot only at
		// position 0, leaves schema null and the name whole.
		int dot = functionName.lastIndexOf('.');
		if (dot > 0) {
			this.schema = functionName.substring(0, dot);
			functionName = functionName.substring(dot + 1);
		}
		this.functionName = functionName;
	}

	public void setDropWord(String dropWord) {
		this.dropWord = dropWord;
	}

	public void setOrgFunctionName(String orgFunctionName) {
		this.orgFunctionName = orgFunctionName;
	}
}
