/*
 * Shards UPDATE statements. The first construction within a sharding context runs PrepareUpdate,
 * which handles index columns and rows whose sharding field changes. Routing conditions come only
 * from the WHERE clause, and a full set of sharding values is not required. Extra target tables
 * recorded in the context are added to the routed groups.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.dml.update.PrepareUpdate;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.TableName;

public class UpdateShardingSQL extends DMLShardingSQL {

	public UpdateShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
		ShardingContext ctx = ShardingContext.get();
		if (!ctx.isUpdateShardingFieldAndIndexPrepared()) {
			try {
				new PrepareUpdate(this).prepare();
			} finally {
				// This is set in finally, so preparation that throws is still marked done and is
				// not retried in the same context.
				ctx.setUpdateShardingFieldAndIndexPrepared(true);
			}
		}
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return false;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		ConditionExprList conditionExprs = new ConditionExprList();
		SQLUpdateStatement stmt = (SQLUpdateStatement) (getStatementInfo().getSQLStatement());
		SQLExpr where = stmt.getWhere();
		if (where != null) {
			conditionExprs.add(where);
		}
		return conditionExprs;
	}

	@Override
	protected ShardingGroupTable[] appendGroups(ShardingGroupTable[] groups) {
		// These are sharding table indexes held in the context. A null set means no tables are
		// added.
		Set<Long> toIndexSet = ShardingContext.get().getUpdateShardingFieldToNewTables();
		if (toIndexSet != null) {
			List<ShardingGroupTable> list = new ArrayList<>(Arrays.asList(groups));
			// The first group is the template, so groups must be non-empty here. Each added group
			// copies its field values and hint context, and its table name is built from the same
			// base name with the recorded index.
			ShardingGroupTable prototype = groups[0];
			List<ShardingFieldValue> fieldValues = prototype.getFieldValues();
			TableName tableName = TableName.of(prototype.getShardingTable());
			for (long idx : toIndexSet) {
				ShardingGroupTable add = new ShardingGroupTable(tableName.getShardingTable(idx));
				add.addShardingFieldValues(fieldValues);
				add.setShardingHintContext(prototype.getShardingHintContext());
				list.add(add);
			}
			groups = list.toArray(new ShardingGroupTable[list.size()]);
		}
		return groups;
	}
}
