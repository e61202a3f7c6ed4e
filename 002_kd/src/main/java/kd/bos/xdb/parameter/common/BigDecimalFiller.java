/*
 * Binds the value with setBigDecimal; the cast fails for anything that is not a BigDecimal, and
 * sqlType is ignored.
 */
package kd.bos.xdb.parameter.common;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.ParameterFiller;

public class BigDecimalFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        stmt.setBigDecimal(index, (BigDecimal) value);
    }
}
