/*
 * Expands a COMMENT ON statement into one FinalShardingSQL per affected table: the prototype
 * table, the original snapshot table, and each sharding table the strategy returns for false. The
 * parsed statement is read once, and genDDL builds each table's text by hand from its type, its
 * target and its comment expression rather than printing a rewritten tree.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

public class CommentShardingSQL extends ShardingSQL {

	public CommentShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}
	
	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy){
		SQLCommentStatement sqlCommentStatement = (SQLCommentStatement)(this.stmtInfo.getSQLStatement());
		
		List<String> optTableList = getOperateTableList(strategy);
		// The array is sized to the list and filled in list order, so results run prototype,
		// snapshot, then the sharding tables.
		ShardingSQL[] ret = new ShardingSQL[optTableList.size()];
		int i = 0;
		for(String tableName : optTableList){
			String sql = genDDL(tableName, sqlCommentStatement);
			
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
		
		// Passes false here; the drop path in DDLShardingSQL passes true.
		String[] tableNames = strategy.getAllShardingTables(false);
		optTableList.addAll(Arrays.asList(tableNames));
		return optTableList;
	}
	
	private String genDDL(String shardingTable, SQLCommentStatement stmt){
		StringBuilder stringBuilder = new StringBuilder();
		 stringBuilder.append("COMMENT ON ");
		
		SQLCommentStatement.Type type = stmt.getType();
		SQLExprTableSource on = stmt.getOn();
		// A TABLE comment names the target table; any other type is taken as a column comment,
		// whose column name is kept and re-prefixed with the target table. Example: COMMENT ON
		// COLUMN t.fname IS 'x' aimed at table t$1 yields COMMENT ON COLUMN, the wrapped t$1, then
		// .fname IS 'x'.
		if(type==SQLCommentStatement.Type.TABLE){
			stringBuilder.append("TABLE ");
			stringBuilder.append(SQLUtil.wrapSQLTableName(shardingTable));
		}else{
			// The cast throws ClassCastException if the column target is not written as a
			// qualified table.column property expression.
			SQLPropertyExpr propertyExpr = (SQLPropertyExpr)on.getExpr();
		    String column = propertyExpr.getName();
			stringBuilder.append("COLUMN ");
		    stringBuilder.append(SQLUtil.wrapSQLTableName(shardingTable));
		    stringBuilder.append(".").append(column);
		}
		stringBuilder.append(" IS ").append(stmt.getComment());
		return stringBuilder.toString();
	}

}
