/*
 * Holds a cursor fetch. fieldList and intoList start null and must be assigned before they are
 * read.
 */
package kd.bos.ksql.dom.stmt;

import java.util.List;

/**
 * KSQL_FETCH cursor (fieldList) INTO (intoList).
 */
public class SqlFetchStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String curName;
	public List fieldList;
	public List intoList;

	public SqlFetchStmt() {
		super(FETCH);
	}
}
