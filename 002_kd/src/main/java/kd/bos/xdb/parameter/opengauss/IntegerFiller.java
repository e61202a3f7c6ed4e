/*
 * Binds an integer parameter to a prepared statement, and a blank or one-space string becomes SQL
 * NULL.
 */
package kd.bos.xdb.parameter.opengauss;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import kd.bos.xdb.parameter.ParameterFiller;

public class IntegerFiller extends ParameterFiller {

	@Override
	public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
		// Any Number is bound as a long, so 2.9 becomes 2; other values, numeric strings included,
		// throw SQLException.
		if ("".equals(value) || " ".equals(value)) {
			stmt.setNull(index, Types.NULL);
		} else if (value instanceof Number) {
			stmt.setLong(index, ((Number) value).longValue());
		} else {
			throw new SQLException("Illegal int value: " + value);
		}
	}
}
