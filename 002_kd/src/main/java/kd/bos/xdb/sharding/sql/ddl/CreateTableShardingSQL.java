package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLPrimaryKey;
import com.alibaba.druid.sql.ast.statement.SQLPrimaryKeyImpl;
import com.alibaba.druid.sql.ast.statement.SQLTableElement;
import com.alibaba.druid.sql.ast.statement.SQLUnique;

import java.util.List;

import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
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
		// Primary keys are given a per-table alias only on Oracle and PostgreSQL. Other databases
		// keep the parsed name.
		if (dbType == DBType.oracle || dbType == DBType.postgresql) {
			// The statement is parsed once and given each table in turn. A MySQL key is written
			// without its name, so the key becomes a plain one of the same columns that keeps it.
			List<SQLTableElement> elements = createStmt.getTableElementList();
			for (int i = 0; i < elements.size(); i++) {
				if (!(elements.get(i) instanceof SQLPrimaryKey)) {
					continue;
				}
				SQLUnique primary = (SQLUnique) elements.get(i);
				// An unnamed key is named after its table: PostgreSQL's own name for it (t$__pkey)
				// would give the shard tables' keys their tables' names.
				String constraint_name = primary.getName() == null ? "pk_" + TableName.of(shardingTable).getOriginalName()
						: primary.getName().getSimpleName();
				String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTable, constraint_name);
				SQLPrimaryKeyImpl named = new SQLPrimaryKeyImpl();
				named.setName(shardingIndexName);// 设置别名后的索引名称
				primary.getColumns().forEach(column -> named.addColumn(column.getExpr()));
				elements.set(i, named);
			}
		}
		return createStmt.toString();
	}
}
