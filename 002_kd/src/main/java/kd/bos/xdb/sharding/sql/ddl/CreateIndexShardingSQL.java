/*
 * Writes CREATE INDEX per target table: the table is replaced by the wrapped target name, and the
 * index name by the alias AliasManager derives from that table and the parsed index name, so each
 * table's index carries its own name.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.AliasManager;

public class CreateIndexShardingSQL extends DDLShardingSQL {
	public CreateIndexShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
		SQLCreateIndexStatement ciStmt = (SQLCreateIndexStatement) stmt;
		ciStmt.setTable(new SQLIdentifierExpr(SQLUtil.wrapSQLTableName(shardingTable)));//index表设置新表名
		String constraint_name = ciStmt.getName().toString();
		
		String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTable, constraint_name);
		ciStmt.setName(new SQLIdentifierExpr(SQLUtil.wrapSQLTableName(shardingIndexName)));//设置别名后的索引名称
		return ciStmt.toString();
	}
}
