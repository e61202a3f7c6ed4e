/*
 * Binds a flag as the string "1" or "0". Any value that is not a Boolean binds as "0", and sqlType
 * is ignored.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.ParameterFiller;

public class BooleanFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        String s;
        if (value instanceof Boolean) {
            s = (Boolean) value ? "1" : "0";
        } else {
            s = "0";
        }
        stmt.setString(index, s);
    }
}
