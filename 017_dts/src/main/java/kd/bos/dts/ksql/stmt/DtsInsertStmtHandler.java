/*
 * Turns a parsed INSERT into a DataSqlInsertSyncValue and sends it to DataSyncAgent on the route
 * derived from the table's entity. Tables rejected by checkTable or lacking transfer rules are
 * skipped. Column names are copied in order, then each value expression is resolved through
 * getExprValue, with placeholders bound to params in order.
 */
package kd.bos.dts.ksql.stmt;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DBRoute;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.ksql.DataSqlInsertSyncValue;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

public class DtsInsertStmtHandler extends AbstractDtsStmtHandler {

	@Override
	public void parse(SqlStmt sqlStmt, String ksql, Object... params) {
		SqlInsertStmt insertStmt = (SqlInsertStmt)sqlStmt;
		String tableName = insertStmt.insert.tableName;

		if (!checkTable(tableName)) {
			return;
		}

		DestinationTransRule[] transRules = syncConfig.getTransRuleByTableName(tableName);

		if (transRules != null && transRules.length > 0) {
			String entityNumber = syncConfig.getEntityNumberByTableName(tableName);
			String routeKey = DtsUtils.getDBRoutKeyByEntityNumber(entityNumber);
			DBRoute route = DBRoute.of(routeKey);
			// The relation field for this entity and table is passed to the sync value as its key
			// field.
			String pkField = DataSyncConfigCache.get().getRelationField(entityNumber, tableName);

			// 处理insert语句
			DataSqlInsertSyncValue insert = new DataSqlInsertSyncValue(tableName, entityNumber, pkField, false);

			insert.setRouteKey(routeKey);

			// Columns and values are added in the same order, so the n-th value pairs with the
			// n-th column.
			insertStmt.insert.columnList.forEach(v -> insert.addClomn(v.toString()));
			// A placeholder takes the next parameter, and an expression holding several takes that
			// many and keeps the last, as the update handler's SET values do.
			AtomicInteger paramIndex = new AtomicInteger(0);
			insertStmt.insert.valueList.forEach(v -> {
				Object val = getExprValue(v);
				if (val instanceof ExprCount) {
					int count = ((ExprCount)val).getCount();

					// With count 2, params [a, b, c] and index 0, val ends as b and the index
					// moves to 2. A count of 0 leaves val null.
					val = null;
					for (int i = 0; i < count; i++) {
						val = params[paramIndex.getAndIncrement()];
					}
				} else if ("?".equals(val)) {
					val = params[paramIndex.getAndIncrement()];
				}
				insert.addValue(val);
			});
			// The sync value always records a count of one row.
			insert.setCount(1);
			insert.setSourceSql(ksql);
			insert.setSourceParams(params);
			DataSyncAgent.get().send(route, OperationType.INSERT, insert);
		}
	}
}
