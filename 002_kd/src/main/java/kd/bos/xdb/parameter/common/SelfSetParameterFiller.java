/*
 * Lets the value bind itself: it must implement SelfSetParameter, whose setValue writes to the
 * statement at the given index.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.parameter.ParameterFiller;

public class SelfSetParameterFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        ((SelfSetParameter)value).setValue(stmt, index);
    }
}
