/*
 * Strategy that binds one value at one placeholder index, given a java.sql.Types code that it may
 * use.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class ParameterFiller{
	public abstract void doFill(final PreparedStatement pstmt, Object param, int idx, int dataType) throws SQLException;
}
