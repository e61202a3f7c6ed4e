/*
 * Writes one ALTER TABLE per target table: the shared parsed statement's table source is pointed
 * at the wrapped target name and then printed, while DDLShardingSQL supplies the tables and calls
 * genDDL for each.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

public class AlterTableShardingSQL extends DDLShardingSQL {

	public AlterTableShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
		SQLAlterTableStatement alterStmt = (SQLAlterTableStatement)stmt;
		alterStmt.getTableSource().setExpr(SQLUtil.wrapSQLTableName(shardingTable));
		return alterStmt.toString();
	}

}
