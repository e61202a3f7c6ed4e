/*
 * Binds a java.sql.Timestamp unchanged with setTimestamp; any other type fails the cast.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import kd.bos.xdb.parameter.ParameterFiller;

public class TimestampFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        stmt.setTimestamp(index, (Timestamp) value);
    }
}
