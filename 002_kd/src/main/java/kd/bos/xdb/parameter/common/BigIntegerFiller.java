/*
 * Binds a BigInteger with setLong via longValue(), so a value wider than 64 bits keeps only its
 * low-order 64 bits.
 */
package kd.bos.xdb.parameter.common;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.ParameterFiller;

public class BigIntegerFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        stmt.setLong(index, ((BigInteger) value).longValue());
    }
}
