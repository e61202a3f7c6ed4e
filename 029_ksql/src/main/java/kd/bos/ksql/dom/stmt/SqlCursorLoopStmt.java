/*
 * Holds a cursor loop. Its three lists start null, not empty, so the caller must assign them
 * before they are read.
 */
package kd.bos.ksql.dom.stmt;

import java.util.List;

/**
 * CURSORLOOP cursor (fieldList) INTO (intoList) DO stmtList END CURSORLOOP.
 */
public class SqlCursorLoopStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String curName;
	public List fieldList;
	public List intoList;
	public List stmtList;

	public SqlCursorLoopStmt() {
		super(CURSOR_LOOP);
	}
}
