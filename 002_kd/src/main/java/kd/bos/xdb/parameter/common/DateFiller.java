/*
 * Binds any java.util.Date as a Timestamp made from its millisecond time, so subclasses such as
 * java.sql.Date also bind as timestamps.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.xdb.parameter.ParameterFiller;

public class DateFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        stmt.setTimestamp(index, new Timestamp(((Date) value).getTime()));
    }
}
