/*
 * Turns a parsed UPDATE into a DataSqlUpdateSyncValue holding the SET pairs, the WHERE text and
 * the keys of the matching rows, then sends it as UPDATE. SET values are bound to params in order.
 * The ID query then runs with the remaining params, because SET placeholders come before WHERE
 * placeholders in the text. A failing ID query is logged, and the value is still sent with
 * whatever ids were collected.
 */
package kd.bos.dts.ksql.stmt;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.Pair;
import kd.bos.dts.ksql.DataSqlUpdateSyncValue;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

public class DtsUpdateStmtHandler extends AbstractDtsStmtHandler {

	@Override
	public void parse(SqlStmt sqlStmt, String ksql, Object... params) {
		SqlUpdateStmt updateStmt = (SqlUpdateStmt)sqlStmt;
		String tableName = updateStmt.update.updateTable.name;

		if (!checkTable(tableName)) {
			return;
		}
		// With no WHERE clause this stays null, setWhere receives null, and the ID query selects
		// every row of the table.
		String whereCondition = null;

		if (updateStmt.update.condition != null) {
			whereCondition = updateStmt.update.condition.toString();
		}
		List<SqlUpdateItem> updateSetItmes = updateStmt.update.updateList;
		DestinationTransRule[] transRules = syncConfig.getTransRuleByTableName(tableName);

		if (transRules != null && transRules.length > 0) {
			String entityNumber = syncConfig.getEntityNumberByTableName(tableName);
			String routeKey = DtsUtils.getDBRoutKeyByEntityNumber(entityNumber);
			DBRoute route = DBRoute.of(routeKey);
			String pkField = DataSyncConfigCache.get().getRelationField(entityNumber, tableName);
			// 处理update语句
			DataSqlUpdateSyncValue update =
				new DataSqlUpdateSyncValue(tableName, entityNumber, pkField, false);

			update.setRouteKey(routeKey);
			update.setWhere(whereCondition);

			AtomicInteger paramIndex = new AtomicInteger(0);

			if (updateSetItmes != null) {
				// Pairs keep SET order, and paramIndex advances across all items, so each
				// placeholder takes the next parameter.
				updateSetItmes.forEach(v -> {
					Pair p = new Pair();

					p.setField(v.name);

					Object val = getExprValue(v.expr);

					if (val instanceof ExprCount) {
						int count = ((ExprCount)val).getCount();

						// Each pass overwrites the pair's value, so it keeps the last of count
						// parameters. A count of 0 never sets a value.
						for (int i = 0; i < count; i++) {
							p.setValue(params[paramIndex.getAndIncrement()]);
						}
					} else if ("?".equals(val)) {
						p.setValue(params[paramIndex.getAndIncrement()]);
					} else {
						p.setValue(val);
					}
					update.addSetPair(p);
				});
			}

			StringBuilder queryIds = new StringBuilder();

			// For example, pkField fid, table t_a and WHERE "fstatus = ?" give "select fid from
			// t_a where fstatus = ?".
			queryIds.append("select ").append(pkField).append(" from ").append(tableName);
			if (whereCondition != null) {
				queryIds.append(" where ").append(whereCondition);
			}
			Object[] queryParam = params;

			// For example, params [x, y] with one SET placeholder give queryParam [y]. With no SET
			// placeholder, the whole params array is used as is.
			if (paramIndex.get() > 0) {
				queryParam = Arrays.copyOfRange(params, paramIndex.get(), params.length);
			}
			try (TXHandle h = TX.requiresNew()) {

				try (DataSet ds = DB.queryDataSet("ESSqlOutputgetIDs", route, queryIds.toString(), queryParam)) {
					ds.forEach(v -> update.addId(v.get(pkField)));
				} catch (Throwable e) {
					ExceptionLogger.log(DtsUpdateStmtHandler.class, String
						.format("DtsSqlHandler query update`s ids error,sql:%s, ksql:%s", queryIds, ksql), e);
				}
			}

			update.setQueryIdSql(queryIds.toString());
			update.setSourceSql(ksql);
			update.setSourceParams(params);
			DataSyncAgent.get().send(route, OperationType.UPDATE, update);
		}
	}
}
