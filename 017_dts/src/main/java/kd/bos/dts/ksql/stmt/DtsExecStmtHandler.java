/*
 * Handles stored-procedure calls that change table structure. It finds the table name among the
 * call's arguments by procedure name, and when that table has transfer rules it sends the whole
 * ksql as a DDL sync value under the entity's route. Other procedures are ignored.
 */
package kd.bos.dts.ksql.stmt;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.ksql.DataDDLSyncValue;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;

public class DtsExecStmtHandler extends AbstractDtsStmtHandler {

    @Override
    public void parse(SqlStmt sqlStmt, String ksql, Object... params) {
        String processName = ((SqlExecStmt)sqlStmt).getOrgProcessName();
        List<?> execParams = ((SqlExecStmt)sqlStmt).paramList;

        // Argument position of the table name: second for p_DropIdx and p_AlterPK, first for
        // p_AlterColumn.
        int tableNameParamIndex = 0;
        if ("p_DropIdx".equalsIgnoreCase(processName) || "p_AlterPK".equalsIgnoreCase(processName)) {
            tableNameParamIndex = 1;
        } else if ("p_AlterColumn".equalsIgnoreCase(processName)) {
            tableNameParamIndex = 0;
        } else if ("p_ModifyObjectName".equalsIgnoreCase(processName)) {

            // 第4个参数为修改类型：OBJECT 或 COLUMN
            Object modifyTypeParam = execParams.get(3);
            String modifyType = modifyTypeParam instanceof SqlCharExpr
                    ? ((SqlCharExpr)modifyTypeParam).text : (String)modifyTypeParam;
            // OBJECT reads the name from the second argument and COLUMN from the first; any other
            // type keeps position 0.
            if ("OBJECT".equalsIgnoreCase(modifyType)) {
                tableNameParamIndex = 1;
            } else if ("COLUMN".equalsIgnoreCase(modifyType)) {
                tableNameParamIndex = 0;
            }
        } else {
            return;
        }

        String tableName = null;
        // An argument is either a parsed SqlCharExpr literal, whose text is taken, or is cast
        // straight to String.
        Object tableParam = execParams.get(tableNameParamIndex);
        if (tableParam instanceof SqlCharExpr) {
            tableName = ((SqlCharExpr)tableParam).text;
        } else {
            tableName = (String)tableParam;
        }

        if (!checkTable(tableName)) {
            return;
        }

        DestinationTransRule[] transRules = this.syncConfig.getTransRuleByTableName(tableName);
        if (transRules != null && transRules.length > 0) {
            String entityNumber = this.syncConfig.getEntityNumberByTableName(tableName);
            // The ksql itself is the DDL payload and is also set as the source SQL.
            DataDDLSyncValue ddl = new DataDDLSyncValue(tableName, entityNumber, ksql, false);
            String routeKey = DtsUtils.getDBRoutKeyByEntityNumber(entityNumber);
            DBRoute route = DBRoute.of(routeKey);
            ddl.setSourceSql(ksql);
            ddl.setSourceParams(params);
            DataSyncAgent.get().send(route, OperationType.DDL, ddl);
        }
    }
}
