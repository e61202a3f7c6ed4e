/*
 * Opens a connection to the server with the saved login, reads its process list once and maps each
 * row to a ProcessInfoVo. The connection, statement and result set are closed when the read ends,
 * also on failure.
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
 * The active statements of a MySQL or MariaDB server (information_schema.processlist), longest running first.
 */
public class MySQLProcessListExecutor implements ProcessListExecutor, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(MySQLProcessListExecutor.class);

    /**
     * Leaves out idle (Sleep) sessions and this query's own connection, so the monitor does not
     * list itself.
     */
    private static final String SQL = "SELECT id, user, host, db, command, time, state, info"
            + " FROM information_schema.processlist WHERE command <> 'Sleep' AND id <> CONNECTION_ID() ORDER BY time DESC";

    @Override
    public List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam db) {
        // An empty sysDBName leaves the URL ending in a bare slash, so no database is named; the
        // query qualifies information_schema itself.
        String database = StringUtils.isEmpty(db.getSysDBName()) ? "" : db.getSysDBName();
        List<ProcessInfoVo> result = new ArrayList<>();
        try (Connection conn = getConnection("jdbc:mysql://" + db.getAddress() + "/" + database, db);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(SQL)) {
            while (rs.next()) {
                String sql = rs.getString("info");
                // With onlySelect set, a row is kept only when sqlFilter accepts its SQL text. The
                // info column is null for sessions with no statement.
                if (db.isOnlySelect() && !sqlFilter(sql)) {
                    continue;
                }
                ProcessInfoVo vo = new ProcessInfoVo();
                vo.setPid(rs.getString("id"));
                vo.setUser(rs.getString("user"));
                vo.setHost(rs.getString("host"));
                vo.setDb(rs.getString("db"));
                // Falls back to the command when state is empty; for example, state "" and command
                // "Query" give "Query".
                vo.setState(StringUtils.isEmpty(rs.getString("state")) ? rs.getString("command") : rs.getString("state"));
                vo.setTime(rs.getLong("time"));
                vo.setSql(sql);
                vo.setTraceId(parseTraceId(sql));
                result.add(vo);
            }
        } catch (SQLException | ClassNotFoundException e) {
            log.error("MySQL process list query error: ", e);
            throw new KDException("process list query failed cause by: " + e.getMessage());
        }
        return result;
    }
}
