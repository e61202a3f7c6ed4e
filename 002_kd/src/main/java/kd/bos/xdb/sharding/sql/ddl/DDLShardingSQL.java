/*
 * Base for DDL that must run on every physical table behind a sharded logical table. sharding
 * re-parses the source SQL, builds the target table list, and asks the subclass's genDDL for one
 * SQL string per table, wrapping each in a FinalShardingSQL bound to that table. Subclasses whose
 * genDDL only reads the statement override reParseStatement to reuse the parsed one.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.tablemanager.TableName;

public abstract class DDLShardingSQL extends ShardingSQL {
	
	public DDLShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy){
		// genDDL implementations rewrite the statement in place, so they work on this fresh parse
		// and not on stmtInfo's own tree.
		SQLDDLStatement createStmt = reParseStatement();
		
		List<String> optTableList = getOperateTableList(strategy);
		ShardingSQL[] ret = new ShardingSQL[optTableList.size()];
		int i = 0;
		for(String tableName : optTableList){
			String sql = genDDL(tableName, createStmt);
			
			ShardingSQL ss = new FinalShardingSQL(new SQLInfo(sql, null, true), tableName);
			ret[i++] = ss;
		}
		return ret;
	}
	
	//ddl操作的表包括原型表、快照表和分拆表
	private List<String> getOperateTableList(ShardingStrategy strategy)
	{
		List<String> optTableList = new ArrayList<String>();

		TableName tn = TableName.of(strategy.getConfig().getTable());
		optTableList.add(tn.getPrototypeTable());
		optTableList.add(tn.getOriginalsnapTable());
		
		String[] tableNames = null;
		// Only DROP TABLE asks for sharding tables with true, adds the map table for map
		// strategies and the PK table when indexPK is set outside children strategies, and clears
		// the table manager cache for the original name.
		if(stmtInfo.getStatementType() == StatementType.drop_table) { //删除表(drop table)需要拿所有分表
			tableNames = strategy.getAllShardingTables(true);
			
			if(strategy instanceof MapStrategy) {
				optTableList.add(tn.getMapTable());
			}
			
			if (!(strategy instanceof ChildrenStrategy) && strategy.getConfig().isIndexPK())
				optTableList.add(tn.getPKTable());
			
			XDBConfig.getTableManager().clearCahce(tn.getOriginalName());
		} else {
			tableNames = strategy.getAllShardingTables(false);
		}
		optTableList.addAll(Arrays.asList(tableNames));
		return optTableList;
		
	}
	
	protected SQLDDLStatement reParseStatement() {
		//重新解析
		StatementInfo shardingStmtInfo = SQLParser.parse(stmtInfo.getSQLInfo().isShardingSQL(),
				stmtInfo.getSQLInfo().getSql(), stmtInfo.getSQLInfo().getParams());
		return (SQLDDLStatement)shardingStmtInfo.getSQLStatement();
	}
	
	protected abstract String genDDL(String shardingTable, SQLDDLStatement stmt);
}
