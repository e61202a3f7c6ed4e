/*
 * Syncs an IF statement whose condition is an EXISTS test, choosing a path by the first statement
 * of the true branch. For insert, delete or update, it runs the EXISTS subquery as a plain select
 * on the route of the table's entity to decide which branch would run. It then passes that
 * branch's first statement and its share of the parameters back through DtsSqlHandler.handle. For
 * index or table DDL, it sends the whole ksql as a DDL sync value without evaluating the
 * condition. Both paths stop when checkTable rejects the table or syncConfig has no transfer rules
 * for it.
 */
package kd.bos.dts.ksql.stmt;

import java.util.Arrays;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.ksql.DataDDLSyncValue;
import kd.bos.dts.ksql.DtsSqlHandler;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;

import org.apache.commons.lang.StringUtils;

public class DtsIfStmtHandler extends AbstractDtsStmtHandler {

	@Override
	public void parse(SqlStmt sqlStmt, String ksql, Object... params) throws Exception {
		SqlIfStmt ifStmt = (SqlIfStmt)sqlStmt;
		SqlExpr condition = ifStmt.condition;
		// Only the first true-branch statement is inspected, and only it or the first else
		// statement is ever forwarded.
		Object stmt = ifStmt.trueStmtList.get(0);

		if (stmt instanceof SqlInsertStmt || stmt instanceof SqlDeleteStmt || stmt instanceof SqlUpdateStmt) {
			if (condition instanceof SqlExistsExpr) {
				SqlExistsExpr existsCondition = (SqlExistsExpr)condition;
				// The subquery must be a SqlSelect over a plain SqlTableSource, or these casts
				// throw ClassCastException.
				SqlSelect subQuery = (SqlSelect)existsCondition.subQuery;
				SqlTableSource tableSource = (SqlTableSource)subQuery.tableSource;
				String tableName = tableSource.getOrgName();

				// A null or empty subquery table name leaves the statement unsynced.
				if (tableName != null && tableName.length() > 0) {
					if (!checkTable(tableName)) {
						return;
					}

					DestinationTransRule[] transRules = syncConfig.getTransRuleByTableName(tableName);

					if (transRules != null && transRules.length > 0) {
						String entityNumber = syncConfig.getEntityNumberByTableName(tableName);
						String routeKey = DtsUtils.getDBRoutKeyByEntityNumber(entityNumber);
						DBRoute route = DBRoute.of(routeKey);
						StringBuilder querysql = new StringBuilder();
						// Only the subquery's table and condition are kept, so the probe selects a
						// constant rather than the original select list.
						querysql.append("select 1 from ").append(tableName);
						if (subQuery.condition != null) {
							querysql.append(" where ").append(subQuery.condition);
						}
						// Placeholders run in text order: the condition takes the leading parameters,
						// then the true branch, then the else branch.
						int condCount = StringUtils.countMatches(String.valueOf(subQuery.condition), "?");
						int trueCount = StringUtils.countMatches(ifStmt.trueStmtList.toString(), "?");
						// For example, with five params, condCount 2 and trueCount 1, the
						// condition gets params 0 and 1, the true branch gets param 2, and the
						// else branch gets params 3 and 4. A null condition becomes the text
						// "null" and takes no parameters.
						Object[] condParams = params == null ? null : Arrays.copyOf(params, condCount);
						Object[] trueParams = params == null ? null
							: Arrays.copyOfRange(params, condCount, condCount + trueCount);
						Object[] elseParams = params == null ? null
							: Arrays.copyOfRange(params, condCount + trueCount, params.length);
						boolean isExists = false;
						// The probe runs inside its own TX.requiresNew handle, which closes when
						// the block ends.
						try (TXHandle h = TX.requiresNew()) {

							isExists = DB.query(route, querysql.toString(), condParams, resultSet -> {
								// The lambda returns true when at least one row matches, that is,
								// when EXISTS holds.
								return resultSet.next();
							});
						}

						String ifSql = stmt.toString();

						// A true branch runs under NOT EXISTS with no row or EXISTS with a row.
						// Otherwise the first else statement runs if one exists, and with no else
						// branch nothing is forwarded.
						if (existsCondition.not && !isExists) {
							DtsSqlHandler.handle(ifSql, trueParams);
						} else if (!existsCondition.not && isExists) {
							DtsSqlHandler.handle(ifSql, trueParams);
						} else if (ifStmt.falseStmtList.size() > 0) {
							String elseSql = ifStmt.falseStmtList.get(0).toString();

							DtsSqlHandler.handle(elseSql, elseParams);
						}
					}
				}
			}

		} else if (stmt instanceof SqlDropIndexStmt || stmt instanceof SqlCreateIndexStmt
				|| stmt instanceof SqlDropTableStmt || stmt instanceof SqlAlterTableStmt) {
			if (condition instanceof SqlExistsExpr) {
				// For DDL the table comes from the branch statement itself, not from the EXISTS
				// subquery.
				String tableName = getTableName(stmt);

				if (!checkTable(tableName)) {
					return;
				}

				DestinationTransRule[] transRules = syncConfig.getTransRuleByTableName(tableName);

				if (transRules != null && transRules.length > 0) {
					String entityNumber = syncConfig.getEntityNumberByTableName(tableName);
					// The sync value carries the full original ksql, including the IF and its
					// condition, and the unsplit params.
					DataDDLSyncValue ddl = new DataDDLSyncValue(tableName, entityNumber, ksql, false);
					String routeKey = DtsUtils.getDBRoutKeyByEntityNumber(entityNumber);
					DBRoute route = DBRoute.of(routeKey);

					ddl.setSourceSql(ksql);
					ddl.setSourceParams(params);
					DataSyncAgent.get().send(route, OperationType.DDL, ddl);
				}
			}
		}
	}

	/**
	 * Returns the table named by a drop-index, create-index, alter-table or drop-table statement,
	 * and null for any other type.
	 */
	private String getTableName(Object stmt) {
		String tableName = null;

		if (stmt instanceof SqlDropIndexStmt) {
			tableName = ((SqlDropIndexStmt)stmt).tableName;
		} else if (stmt instanceof SqlCreateIndexStmt) {
			tableName = ((SqlCreateIndexStmt)stmt).tableName;
		} else if (stmt instanceof SqlAlterTableStmt) {
			tableName = ((SqlAlterTableStmt)stmt).tableName;
		} else if (stmt instanceof SqlDropTableStmt) {
			tableName = ((SqlDropTableStmt)stmt).tableName;
		}
		return tableName;
	}
}
