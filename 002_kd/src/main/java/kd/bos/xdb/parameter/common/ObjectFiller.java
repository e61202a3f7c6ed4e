/*
 * Hands the value to setObject unchanged, so the JDBC driver chooses the SQL type; sqlType is
 * ignored.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.ParameterFiller;

public class ObjectFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        stmt.setObject(index, value);
    }
}
