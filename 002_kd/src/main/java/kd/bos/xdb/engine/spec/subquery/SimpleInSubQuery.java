/*
 * Shards a select whose shardable table sits inside a nested query. When such a table is found,
 * the enclosing select is cut out as a standalone statement and sharded on its own. The sharding
 * tables it hits then restrict how the outer condition-based statement is split. Otherwise the
 * whole statement goes through the engine unchanged. Both paths end by turning each sharded SQL
 * into a final SQLInfo, bundled with the original statement info and select feature.
 */
package kd.bos.xdb.engine.spec.subquery;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.StatementShardingEngine;
import kd.bos.xdb.engine.spec.SelfSharding;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;

public class SimpleInSubQuery implements SelfSharding {
	private final StatementInfo stmtInfo;
	private final ShardingConfigProvider scp;
	private final SelectFeature sf;

	public SimpleInSubQuery(StatementInfo stmtInfo, ShardingConfigProvider scp, SelectFeature sf) {
		this.stmtInfo = stmtInfo;
		this.scp = scp;
		this.sf = sf;
	}

	@Override
	public ShardingResult sharding(StatementShardingEngine shardingEngine, ShardingContext ctx) {
		ShardingSQL[] sss;
		TableInfo shardTableInfo = null;
		// Only the first table whose config exists and is enabled is used; any later sharded
		// tables are not looked at.
		for (TableInfo ti : stmtInfo.getTableInfos()) {
			ShardingConfig tableConfig = scp.getConfig(ti.getName());
			if (tableConfig != null && tableConfig.isEnabled()) {
				shardTableInfo = ti;
				break;
			}
		}
		if (shardTableInfo != null) {
			List<Object> params = new ArrayList<>(1);
			ConditionShardingSQL originalShardingSQL = (ConditionShardingSQL) stmtInfo.shardingSQL();
			ConditionShardingSQL.Pair<ParamsGroup, List<ConditionInfo>> pair = originalShardingSQL.paramsGroup();
			// Each entry whose owner is the very same table-source node (identity, not equals)
			// adds its whole value list as one element of params, so params holds lists rather
			// than flat values.
			for (Map.Entry<ParamsGroup.ParameterKey, List<Object>> parameterKeyListEntry : pair.getKey().getParamMap().entrySet()) {
				ParamsGroup.ParameterKey parameterKey = parameterKeyListEntry.getKey();
				if (parameterKey.getOwner() instanceof SQLExprTableSource) {
					SQLExprTableSource owner = (SQLExprTableSource) parameterKey.getOwner();
					if (owner == shardTableInfo.getSQLTableSource()) {
						params.add(parameterKeyListEntry.getValue());
					}
				}
			}

			SQLObject sqlObject = shardTableInfo.getSQLTableSource();
			// Climbs the syntax tree from the table source to the nearest enclosing select, so the
			// table source must have an SQLSelect ancestor.
			while (!(sqlObject instanceof SQLSelect))
				sqlObject = sqlObject.getParent();
			SQLSelect sqlSelect = (SQLSelect) sqlObject;
			SQLSelectStatement newStmt = new SQLSelectStatement(sqlSelect);
			String sql = newStmt.toString();
			StatementInfo newStmtInfo = new StatementInfo(new SQLInfo(sql, params.toArray(), true), newStmt);
			ShardingSQL[] nss = shardingEngine.sharding(newStmtInfo, true);
			ShardingGroupTable[] groups = new ShardingGroupTable[nss.length];
			int k = 0;
			// Each sharded SQL of the subquery becomes one group built from its first sharding
			// table; three results give three groups, so each result needs at least one sharding
			// table.
			for (ShardingSQL shardingSQL : nss) {
				ShardingGroupTable group = new ShardingGroupTable(shardingSQL.getShardingTables().get(0));
				groups[k++] = group;
			}

			// The outer statement is re-sharded around the chosen table, using the condition infos
			// returned by the same paramsGroup call and the groups from the subquery.
			sss = originalShardingSQL.sharding(shardTableInfo, pair.getValue(), groups);
		} else {
			sss = shardingEngine.sharding(stmtInfo, true);
		}
		SQLInfo[] ret = new SQLInfo[sss.length];
		// One SQLInfo per sharded SQL, kept in the same order.
		for (int i = 0; i < ret.length; i++)
			ret[i] = FinalShardingSQL.finallyShardingSQL(sss[i]);
		return ShardingResult.shardingResult(ret, this.stmtInfo, this.sf);
	}

}
