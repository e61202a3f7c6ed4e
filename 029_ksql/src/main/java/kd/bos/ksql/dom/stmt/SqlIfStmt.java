/*
 * Holds a condition, the statements for each branch in two lists that start empty, and the
 * spelling of each keyword.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * IF condition trueStmtList [ELSE falseStmtList]; the words keep their original spelling.
 */
public class SqlIfStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlExpr condition;
	public List trueStmtList = new ArrayList();
	public List falseStmtList = new ArrayList();
	/**
	 * Six spellings, one for each keyword position. Each stays null until its own setter runs, and
	 * the setters may be called in any order.
	 */
	private String ifWord, beginWord, endWord, elseWord, elseBeginWord, elseEndWord;

	public SqlIfStmt(SqlExpr condition) {
		super(IF);
		this.condition = condition;
	}

	public void setIfWord(String ifWord) {
		this.ifWord = ifWord;
	}

	public void setBeginWord(String beginWord) {
		this.beginWord = beginWord;
	}

	public void setEndWord(String endWord) {
		this.endWord = endWord;
	}

	public void setElseWord(String elseWord) {
		this.elseWord = elseWord;
	}

	public void setElseBeginWord(String elseBeginWord) {
		this.elseBeginWord = elseBeginWord;
	}

	public void setElseEndWord(String elseEndWord) {
		this.elseEndWord = elseEndWord;
	}
}
