/*
 * Binds a Double with setDouble; the unboxing cast fails on null or another type.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.ParameterFiller;

public class DoubleFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        stmt.setDouble(index, (Double) value);
    }
}
