/*
 * Pairs a parsed table source with its lowercased table name and its position among the
 * statement's kept table sources.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

public class TableInfo {
	private final SQLExprTableSource tableSource;
	private String name; // 小写的表名
	private int posIndex;
		
	public TableInfo(SQLExprTableSource tableSource, int pos) {
		this.tableSource = tableSource;
		this.posIndex = pos;
		// The name is lowercased once at construction and stored.
		this.name = tableSource.getTableName().toLowerCase();
	}

	public String getName() {
		return name;
	}
	
	public SQLExprTableSource getSQLTableSource() {
		return tableSource;
	}
	
	public int getPosIndex() {
		return posIndex;
	}

	@Override
	public String toString() {
		return name;
	}
}
