/*
 * Expands a TRUNCATE of a sharded table into one TRUNCATE per physical table. getOperateTableList
 * lists the PK table when the strategy is not a ChildrenStrategy and indexes the PK, then every
 * sharding table the strategy reports, and clears the table manager's cache for the original name.
 * Each statement is produced by re-parsing the original SQL and pointing its first table source at
 * the physical table.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLTruncateStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * TRUNCATE 语句的分片SQL。
 * 
 */
public class TruncateTableShardingSQL extends DMLShardingSQL {
	public TruncateTableShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}
	
	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		//重新解析语句(这样不用考虑语句复用时的线程安全问题)
		SQLStatement truncateStmt=reParseStatement();
		List<String> optTableList=getOperateTableList(strategy);
		ShardingSQL[] ret=new ShardingSQL[optTableList.size()];
		
		int i=0;
		for(String tableName:optTableList){
			// The same parsed statement is edited on every pass; each table's text is taken by
			// toString before the next table overwrites it.
			String sql=genDML(tableName,truncateStmt);
			// TRUNCATE binds no placeholders, so the parameters are null.
			ShardingSQL ss=new FinalShardingSQL(new SQLInfo(sql, null, true), tableName);
			ret[i++]=ss;
		}
		return ret;
	}
	
	private SQLStatement reParseStatement(){
		StatementInfo shardingStmtInfo=SQLParser.parse(stmtInfo.getSQLInfo().isShardingSQL(), stmtInfo.getSQLInfo().getSql(),stmtInfo.getSQLInfo().getParams());
		return shardingStmtInfo.getSQLStatement();
	}

	private String genDML(String shardingTable,SQLStatement stmt){
		SQLTruncateStatement truncateStmt=(SQLTruncateStatement)stmt;
		// Only the first table source is replaced, so a TRUNCATE naming several tables rewrites
		// just the first.
		truncateStmt.getTableSources().get(0).setExpr(SQLUtil.wrapSQLTableName(shardingTable));
		return truncateStmt.toString();
	}
	
	private List<String> getOperateTableList(ShardingStrategy strategy){
		List<String> ret=new ArrayList<String>();
		TableName tn=TableName.of(strategy.getConfig().getTable());
		// The PK table, when included, comes before the sharding tables in the result.
		if(!(strategy instanceof ChildrenStrategy)){
			if(strategy.getConfig().isIndexPK()){
				ret.add(tn.getPKTable());
			}
		}
		ret.addAll(Arrays.asList(strategy.getAllShardingTables(true)));
		// The cache is cleared while the list is built, before any of the generated statements
		// run.
		XDBConfig.getTableManager().clearCahce(tn.getOriginalName());	//清空
		return ret;
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return false;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		// TRUNCATE has no conditions; a single shared empty list is returned.
		return empty;
	}
	
	private static final ConditionExprList empty=new ConditionExprList();
}
