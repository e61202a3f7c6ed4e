/*
 * Holds the trigger name as used in trggerName and as originally written, plus the drop keyword's
 * spelling. The last two are final and set only by the constructor.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DROP TRIGGER trggerName.
 */
public class SqlDropTriggerStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String trggerName;
	private final String orgTriggerName;
	private final String dropWord;

	public SqlDropTriggerStmt(String trggerName, String orgTriggerName, String dropWord) {
		super(DROP_TRIGGER);
		this.trggerName = trggerName;
		this.orgTriggerName = orgTriggerName;
		this.dropWord = dropWord;
	}
}
