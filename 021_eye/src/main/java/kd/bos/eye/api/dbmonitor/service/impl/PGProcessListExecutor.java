/*
 * Same flow as the MySQL executor, against pg_stat_activity: connect with the saved login, read
 * once, map each row, and close everything on exit.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dbmonitor.commons.JDBCConnectionHelper;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessInfoVo;
import kd.bos.eye.api.dbmonitor.service.ProcessListExecutor;
import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * The active statements of a PostgreSQL server (pg_stat_activity), longest running first.
 */
public class PGProcessListExecutor implements ProcessListExecutor, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(PGProcessListExecutor.class);

    /**
     * Rows with state idle are dropped, and so are rows whose state is null, since a comparison
     * with null is not true. This query's own backend is left out too.
     */
    private static final String SQL = "SELECT pid, usename, client_addr, datname, state,"
            + " COALESCE(EXTRACT(EPOCH FROM (now() - query_start)), 0) AS secs, query"
            + " FROM pg_stat_activity WHERE state <> 'idle' AND pid <> pg_backend_pid() ORDER BY secs DESC";

    @Override
    public List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam db) {
        // With no sysDBName the connection goes to the postgres database; pg_stat_activity lists
        // the sessions of every database from there.
        String database = StringUtils.isEmpty(db.getSysDBName()) ? "postgres" : db.getSysDBName();
        List<ProcessInfoVo> result = new ArrayList<>();
        try (Connection conn = getConnection("jdbc:postgresql://" + db.getAddress() + "/" + database, db);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(SQL)) {
            while (rs.next()) {
                String sql = rs.getString("query");
                // With onlySelect set, only rows whose query text sqlFilter accepts are kept.
                if (db.isOnlySelect() && !sqlFilter(sql)) {
                    continue;
                }
                ProcessInfoVo vo = new ProcessInfoVo();
                vo.setPid(rs.getString("pid"));
                vo.setUser(rs.getString("usename"));
                // client_addr is null for connections over a Unix socket, so host can be null.
                vo.setHost(rs.getString("client_addr"));
                vo.setDb(rs.getString("datname"));
                vo.setState(rs.getString("state"));
                // Read as a long from the computed seconds column.
                vo.setTime(rs.getLong("secs"));
                vo.setSql(sql);
                vo.setTraceId(parseTraceId(sql));
                result.add(vo);
            }
        } catch (SQLException | ClassNotFoundException e) {
            log.error("PostgreSQL process list query error: ", e);
            throw new KDException("process list query failed cause by: " + e.getMessage());
        }
        return result;
    }
}
