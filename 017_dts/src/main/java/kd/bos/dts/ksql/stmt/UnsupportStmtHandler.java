/*
 * Records the raw ksql through DtsSqlHandler.recordKsql instead of producing a sync value.
 */
package kd.bos.dts.ksql.stmt;

import kd.bos.dts.ksql.DtsSqlHandler;
import kd.bos.ksql.dom.stmt.SqlStmt;

public class UnsupportStmtHandler extends AbstractDtsStmtHandler {
    @Override
    public void parse(SqlStmt sqlStmt, String ksql, Object... params) throws Exception {
        DtsSqlHandler.recordKsql(ksql);
    }
}
