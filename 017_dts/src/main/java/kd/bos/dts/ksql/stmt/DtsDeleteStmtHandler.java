/*
 * Turns a parsed DELETE into a delete sync value. For a table with transfer rules it queries the
 * key values of the rows the WHERE matches, then sends those ids with the query text, the WHERE
 * text and the original ksql and params to DataSyncAgent under the entity's route. Tables without
 * rules, null names and t_meta tables are skipped.
 */
package kd.bos.dts.ksql.stmt;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.ksql.DataSqlDeleteSyncValue;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

public class DtsDeleteStmtHandler extends AbstractDtsStmtHandler {

    @Override
    public void parse(SqlStmt sqlStmt, String ksql, Object... params) {
        SqlDeleteStmt deleteStmt = (SqlDeleteStmt)sqlStmt;
        String tableName = deleteStmt.delete.tableName;
        // Falls back to the table source's name when the delete has no direct table name; the cast
        // expects the source to be a SqlTableSource.
        tableName = tableName != null ? tableName : ((SqlTableSource)deleteStmt.delete.tableSource).name;
        if (!checkTable(tableName)) {
            return;
        }

        SqlExpr whereCondition = deleteStmt.delete.condition;
        DestinationTransRule[] transRules = this.syncConfig.getTransRuleByTableName(tableName);
        if (transRules != null && transRules.length > 0) {
            String entityNumber = this.syncConfig.getEntityNumberByTableName(tableName);
            String routeKey = DtsUtils.getDBRoutKeyByEntityNumber(entityNumber);
            DBRoute route = DBRoute.of(routeKey);
            String pkField = DataSyncConfigCache.get().getRelationField(entityNumber, tableName);

            StringBuilder queryIds = new StringBuilder();
            // Example: pkField fid and table t_a with a condition give select fid from t_a where
            // followed by the condition text, run with the delete's own params, so its
            // placeholders must match them.
            queryIds.append("select ").append(pkField).append(" from ").append(tableName);
            if (whereCondition != null) {
                queryIds.append(" where ").append(whereCondition);
            }

            DataSqlDeleteSyncValue delete = new DataSqlDeleteSyncValue(tableName, entityNumber, pkField, false);
            delete.setRouteKey(routeKey);
            // 查询ids，强制另起事务处理，不挂原始事务处理
            try (TXHandle h = TX.requiresNew()) {
                // A failed query is logged and the value is still sent, holding whatever ids were
                // read before the failure.
                try (DataSet ds = DB.queryDataSet("ESSqlOutputgetIDs", route, queryIds.toString(), params)) {
                    ds.forEach((v) -> {
                        delete.addId(v.get(pkField));
                    });
                } catch (final Throwable e1) {
                    ExceptionLogger.log(DtsDeleteStmtHandler.class,
                        String.format("DtsSqlHandler query delete`s ids error,sql:%s, ksql:%s", queryIds, ksql), e1);
                }
            }

            delete.setQueryIdSql(queryIds.toString());
            delete.setWhere(whereCondition != null ? whereCondition.toString() : null);
            delete.setSourceSql(ksql);
            delete.setSourceParams(params);
            DataSyncAgent.get().send(route, OperationType.DELETE, delete);
        }
    }
}
