/*
 * Holds the view name as used and as originally written, plus the drop keyword's spelling. The
 * last two are final.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DROP VIEW viewName.
 */
public class SqlDropViewStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String viewName;
	private final String orgViewName;
	private final String dropWord;

	public SqlDropViewStmt(String viewName, String orgViewName, String dropWord) {
		super(DROP_VIEW);
		this.viewName = viewName;
		this.orgViewName = orgViewName;
		this.dropWord = dropWord;
	}
}
