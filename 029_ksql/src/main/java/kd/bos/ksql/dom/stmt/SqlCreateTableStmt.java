/*
 * Holds a table definition: a name, ordered column and constraint lists that start empty, and a
 * table space that stays null when not set.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE TABLE name (columnList, constraintList) [tableSpace].
 */
public class SqlCreateTableStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String name;
	public List columnList = new ArrayList();
	public List constraintList = new ArrayList();
	public String tableSpace;
	/**
	 * Original spelling of the CREATE TABLE words; null until setCreateTableWord is called.
	 */
	private String createTableWord;

	public SqlCreateTableStmt(String name) {
		super(CREATE_TABLE);
		this.name = name;
	}

	public void setCreateTableWord(String createTableWord) {
		this.createTableWord = createTableWord;
	}
}
