/*
 * One ORDER BY entry: the sort expression, a direction code and a Chinese collation code, plus two
 * strings that the constructor does not set.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * expr ASC|DESC; mode 0 is ASC, 1 DESC; chineseOrderByMode 2 PINYIN, 3 STROKE, 4 RADICAL, -1 none.
 */
public class SqlOrderByItem extends SqlObject {
	private static final long serialVersionUID = 1L;

	public SqlExpr expr;
	public int mode;
	/**
	 * The -1 initializer is always overwritten, because the only constructor takes a mode.
	 */
	public int chineseOrderByMode = -1;
	private String orgOrderByName;
	private String orgChineseOrderByType;

	public SqlOrderByItem(SqlExpr expr, int mode, int chineseOrderByMode) {
		this.expr = expr;
		this.mode = mode;
		this.chineseOrderByMode = chineseOrderByMode;
	}

	public void setOrgOrderByName(String orgOrderByName) {
		this.orgOrderByName = orgOrderByName;
	}

	/**
	 * Returns null unless the setter has been called.
	 */
	public String getOrgChineseOrderByType() {
		return orgChineseOrderByType;
	}

	public void setOrgChineseOrderByType(String orgChineseOrderByType) {
		this.orgChineseOrderByType = orgChineseOrderByType;
	}
}
