package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.SQLIndexDefinition;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.MySqlPrimaryKey;

import java.util.List;

import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.MySqlPrimaryKeyVisitor;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.WithMapTableStrategy;
import kd.bos.xdb.tablemanager.AliasManager;
import kd.bos.xdb.tablemanager.TableName;

public class CreateTableShardingSQL extends DDLShardingSQL {
	public CreateTableShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}
	
	@Override
	public final ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy){
		ShardingSQL[] ss = super.sharding(shardingSourceTable, strategy);
		
		// ss is never empty, because the operate list always begins with the prototype and
		// snapshot tables. The map table is set up only when the first generated statement targets
		// a prototype table.
		if(strategy instanceof WithMapTableStrategy) {
			String creatingTable = ss[0].getShardingTables().get(0);
			if(TableName.of(creatingTable).isPrototypeTable()) {
			   ((WithMapTableStrategy)strategy).ensureCreateMapTable(strategy);
			}
		}
		
		return ss;
	}

	@Override
	protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
		SQLCreateTableStatement createStmt = (SQLCreateTableStatement) stmt;
		createStmt.getTableSource().setExpr(SQLUtil.wrapSQLTableName(shardingTable));// create表设置新表名
		
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();	
		// Named primary keys are given a per-table alias only on Oracle and PostgreSQL. Other
		// databases keep the parsed name.
		if (dbType == DBType.oracle || dbType == DBType.postgresql) {
			MySqlPrimaryKeyVisitor primaryVisitor = new MySqlPrimaryKeyVisitor();
			createStmt.accept(primaryVisitor);
			List<MySqlPrimaryKey> list = primaryVisitor.getList();
			for(MySqlPrimaryKey primary : list) {
				SQLIndexDefinition indexDefinition = primary.getIndexDefinition();
				// Unnamed primary keys are skipped and keep no explicit constraint name.
				if (indexDefinition == null || indexDefinition.getName() == null)
					continue;
				String constraint_name = indexDefinition.getName().getSimpleName();
				String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTable, constraint_name);
				primary.setName(shardingIndexName);// 设置别名后的索引名称
			}
		}
		return createStmt.toString();
	}
}
