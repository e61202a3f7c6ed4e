/*
 * Builds DROP INDEX per target table, mapping the parsed index name through
 * AliasManager.getIndexAliasName with that table, the same call CreateIndexShardingSQL uses to
 * name its indexes.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.AliasManager;

public class DropIndexShardingSQL extends DDLShardingSQL {

	public DropIndexShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	/**
	 * No re-parse, since genDDL only reads the index name and never changes the statement.
	 */
	protected SQLDDLStatement reParseStatement() {
		//不需要
		return (SQLDDLStatement)stmtInfo.getSQLStatement();
	}
	
	@Override
	protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
		
		SQLDropIndexStatement dropStmt = (SQLDropIndexStatement)stmt;
		
		//形如 drop index indexname on table_name 的sql
		String constraint_name = dropStmt.getIndexName().getSimpleName();
	    String indexName = AliasManager.get().getIndexAliasName(shardingTable, constraint_name);
	    // With KSQL on, the text is DROP INDEX table.index; otherwise it is DROP INDEX index ON
	    // table.
	    if(XDBConfig.get().isUseKSQL())
	    	return "DROP INDEX " + SQLUtil.wrapSQLTableName(shardingTable) + '.' + SQLUtil.wrapSQLTableName(indexName);
		return "DROP INDEX " + SQLUtil.wrapSQLTableName(indexName) + " ON " + SQLUtil.wrapSQLTableName(shardingTable);
	}

}
