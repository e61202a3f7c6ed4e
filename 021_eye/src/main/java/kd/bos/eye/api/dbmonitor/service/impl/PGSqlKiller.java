/*
 * Cancels a running PostgreSQL query. It opens a JDBC connection from the address and credentials
 * in KillSqlParam through the JDBCConnectionHelper mix-in, then calls pg_cancel_backend on the
 * given process id. Driver-loading and SQL failures are logged and rethrown as KDException.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.eye.api.dbmonitor.commons.JDBCConnectionHelper;
import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;
import kd.bos.eye.api.dbmonitor.service.SqlKiller;
import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class PGSqlKiller implements SqlKiller, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(PGSqlKiller.class);

    @Override
    public void kill(KillSqlParam db) {
        // Falls back to the postgres database when no system database name is given, because
        // pg_cancel_backend can target a backend of any database in the cluster.
        String database = StringUtils.isEmpty(db.getSysDBName())?"postgres":db.getSysDBName();
        try(Connection conn = getConnection("jdbc:postgresql://"+db.getAddress() + "/" + database, db)){
            try (Statement stmt = conn.createStatement()) {
                // pg_cancel_backend stops only the backend's current query and leaves its session
                // connected.
                stmt.execute("SELECT pg_cancel_backend("+db.getPid()+")");
            }
        }catch (SQLException | ClassNotFoundException e){
            log.error("PostgreSQL kill query error: ", e);
            throw new KDException("kill query failed cause by: " + e.getMessage());
        }

    }
}
