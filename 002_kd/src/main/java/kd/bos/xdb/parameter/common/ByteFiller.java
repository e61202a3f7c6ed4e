/*
 * Binds a Byte with setByte; a null or non-Byte value fails at the cast or the unboxing.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.ParameterFiller;

public class ByteFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        stmt.setByte(index, (Byte) value);
    }
}
