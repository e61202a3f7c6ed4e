/*
 * Entry point that inspects each executed ksql for data synchronisation. handle returns early when
 * the thread excludes sync or runs ORM SQL, when the account has DTS off, when there is no request
 * context, or for temporary-procedure SQL; otherwise it parses the ksql and gives the first
 * statement to the handler chosen by DtsStmtFactory. Insert, update or delete SQL the parser
 * rejects goes to recordKsql. Exceptions after the account check are logged, not rethrown.
 */
package kd.bos.dts.ksql;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.ksql.stmt.DtsStmtHandler;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.datasync.DtsThreadContext;

public class DtsSqlHandler {

    /**
     * Hash codes of uppercased SQL already stored in T_DTS_KSQL_LOG; static and concurrent, so a
     * repeat from any thread is skipped.
     */
    private static final Set<Integer> unprocessedSql = new ConcurrentSkipListSet<>();
    /**
     * Hash codes already reported through ExceptionLogger, deduplicated apart from the table
     * writes.
     */
    private static final Set<Integer> unLoggedSql = new ConcurrentSkipListSet<>();

    private static final String PRE_SQL = "INSERT INTO T_DTS_KSQL_LOG(FID,FSQL,FLOGTIME) VALUES(?,?,?);";

    public static void handle(final String ksql, final Object... params) throws Exception {

        if (!needSync()) {
            return;
        }

        if (!DtsAccountPower.isAccountDtsEnable()) {
            return;
        }

        try {

            // 无请求上下文时不处理
            if (RequestContext.get() == null) {
                return;
            }

            if (isExculde(ksql)) {
                return;
            }

            List<SqlStmt> ksqlStmts;
            try {
                ksqlStmts = TransUtil.parse(ksql);
            } catch (Throwable e) {// 暂未支持的sql
                recordKsql(ksql);
                return;
            }

            // Only the first parsed statement is handled; any further statements in the same ksql
            // are not looked at.
            SqlStmt sqlStmt = ksqlStmts.get(0);
            DtsStmtHandler handler = DtsStmtFactory.getDtsStmtParse(sqlStmt);
            handler.parse(sqlStmt, ksql, params);
        } catch (Exception e) {
            ExceptionLogger.log(DtsSqlHandler.class, "DtsSqlHandler sql analysis error,source sql is:【" + ksql + "】",
                    e);
        }
    }

    private static boolean needSync() {
        return !DtsExcludeSyncContext.isExclude() && !DtsThreadContext.isOrmSql();
    }

    private static boolean isExculde(String ksql) {

        // 排除临时存储过程的sql
        if (ksql.indexOf("CREATE PROCEDURE KSQL_TEMP_PROCEDURE") > 0) {
            return true;
        }

        return false;
    }

    public static void recordKsql(final String sql) {
        String s = sql.toUpperCase();
        if (!isValide(s, "INSERT ") && !isValide(s, "UPDATE ") && !isValide(s, "DELETE ")) {
            return;
        }

        int hashCode = s.hashCode();
        if (unLoggedSql.add(hashCode)) {
            ExceptionLogger.log(DtsSqlHandler.class, "DtsSqlHandler recordsql notsupported,sql:【" + s + "】");
        }

        // 检查服务器是否需要打印不支持的sql日志
        if (DtsUtils.isKsqlLog() && unprocessedSql.add(hashCode)) {
            long id = DB.genGlobalLongId();
            // Runs in its own transaction, apart from the caller's; a failed write is only logged.
            try (TXHandle h = TX.requiresNew("bos_dts_sql_log")) {
                DB.execute(DBRoute.base, PRE_SQL, new Object[] {id, s, new Date(System.currentTimeMillis())});
            } catch (final Throwable t) {
                ExceptionLogger.log(DtsSqlHandler.class, "DtsSqlHandler record sql error,sql:【" + s + "】", t);
            }
        }

    }

    /**
     * Tests only the first occurrence: in SELECT FUPDATE FROM T the letter F before UPDATE gives
     * false, while the start of text or a non-alphanumeric character before it gives true.
     */
    private static boolean isValide(final String sql, final String string) {
        int index = sql.indexOf(string);
        if (index == 0) {// 在首个
            return true;
        } else if (index > 0) {// 在中间的，判断前面是否是非字母数字，前面如果是字段的后部分
            char c = sql.charAt(index - 1);
            if ('A' <= c && c <= 'Z' || '0' <= c && c <= '9') {
                return false;
            }
            return true;
        }

        return false;
    }

}
