/*
 * setValue does its own binding into the PreparedStatement at paramIndex, and being Serializable
 * lets instances be written out with other parameters.
 */
package kd.bos.xdb.ext;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A parameter that binds itself to the statement. Sharding reads the plain value from getValue.
 */
public interface SelfSetParameter extends Serializable {

	Object getValue();

	void setValue(PreparedStatement ps, int paramIndex) throws SQLException;
}
