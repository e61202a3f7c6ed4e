/*
 * Holds a procedure execution: the name as used, the name as originally written, the exec
 * keyword's spelling, and an argument list that starts empty.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * EXEC processName paramList.
 */
public class SqlExecStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String processName;
	public List paramList = new ArrayList();
	/**
	 * Null until setOrgProcessName is called. getOrgProcessName does not fall back to processName,
	 * unlike SqlIdentifierExpr.getOrgValue.
	 */
	private String orgProcessName;
	private String execWord;

	public SqlExecStmt() {
		super(EXEC);
	}

	public String getOrgProcessName() {
		return orgProcessName;
	}

	public void setOrgProcessName(String orgProcessName) {
		this.orgProcessName = orgProcessName;
	}

	public void setExecWord(String execWord) {
		this.execWord = execWord;
	}
}
