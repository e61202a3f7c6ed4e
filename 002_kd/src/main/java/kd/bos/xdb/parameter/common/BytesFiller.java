/*
 * Binds binary data with setBytes. A byte[] goes in directly, while a Byte[] is first copied into
 * a new primitive array.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.ParameterFiller;

public class BytesFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        if (value.getClass() == Byte[].class) {
            int len = ((Byte[]) value).length;
            byte[] bytes = new byte[len];
            for (int i = 0; i < len; ++i) {
                // Unboxing each element means a null entry throws NullPointerException.
                bytes[i] = (byte) ((Byte[]) value)[i];
            }
            stmt.setBytes(index, bytes);
        } else {
            stmt.setBytes(index, (byte[]) value);
        }
    }
}
