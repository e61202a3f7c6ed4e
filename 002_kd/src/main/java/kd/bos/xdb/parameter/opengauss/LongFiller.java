/*
 * Binds a long parameter to a prepared statement, and a blank or one-space string becomes a null
 * parameter.
 */
package kd.bos.xdb.parameter.opengauss;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.ParameterFiller;

public class LongFiller extends ParameterFiller {

	@Override
	public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
		// Only "" and " " count as blank, so "  " or a numeric string falls through and throws
		// SQLException.
		if ("".equals(value) || " ".equals(value)) {
			stmt.setObject(index, null);
		} else {
			long longValue;
			if (value instanceof Long) {
				longValue = ((Long) value).longValue();
			} else if (value instanceof Number) {
				// Other Number types are truncated, so a BigDecimal of 12.7 binds as 12.
				longValue = ((Number) value).longValue();
			} else {
				throw new SQLException("Illegal long value: " + value);
			}
			stmt.setLong(index, longValue);
		}
	}
}
