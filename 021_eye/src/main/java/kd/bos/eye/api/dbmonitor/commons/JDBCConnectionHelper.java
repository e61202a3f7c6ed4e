/*
 * Lets an executor open a connection by mixing this interface in and passing a URL it built for
 * the server type.
 */
package kd.bos.eye.api.dbmonitor.commons;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.util.StringUtils;

/**
 * Opens a plain JDBC connection to a monitored database with its login.
 */
public interface JDBCConnectionHelper {

    /**
     * The caller owns the returned connection and must close it; the executors do so with
     * try-with-resources.
     */
    default Connection getConnection(String url, MonitorDB db) throws SQLException, ClassNotFoundException {
        // The driver class is loaded only when one is named. With no name, DriverManager must
        // already have a matching driver, or getConnection fails with SQLException.
        if (StringUtils.isNotEmpty(db.getJdbcDriver())) {
            Class.forName(db.getJdbcDriver());
        }
        return DriverManager.getConnection(url, db.getUser(), db.getPsd());
    }
}
