/*
 * Emits DROP TABLE for each target table; for drop_table statements DDLShardingSQL's list also
 * holds the map and PK tables when configured.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

public class DropTableShardingSQL extends DDLShardingSQL {

	public DropTableShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}
	
	/**
	 * No re-parse, since the text is built from the table name alone.
	 */
	protected SQLDDLStatement reParseStatement() {
		//不需要
		return (SQLDDLStatement)stmtInfo.getSQLStatement();
	}

	@Override
	protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
		
		return "DROP TABLE " + SQLUtil.wrapSQLTableName(shardingTable);
	}

}
