/*
 * Holds a view definition. Unlike SqlAlterViewStmt, the name and the query are assigned to fields
 * after the no-argument constructor runs, and columnList starts empty.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlSelectBase;

/**
 * CREATE VIEW name [(columnList)] AS select.
 */
public class SqlCreateViewStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String name;
	public List columnList = new ArrayList();
	public SqlSelectBase select;
	/**
	 * Keyword spellings, each null until its setter runs.
	 */
	private String createViewWord;
	private String asWord;

	public SqlCreateViewStmt() {
		super(CREATE_VIEW);
	}

	public void setCreateViewWord(String createViewWord) {
		this.createViewWord = createViewWord;
	}

	public void setAsWord(String asWord) {
		this.asWord = asWord;
	}
}
