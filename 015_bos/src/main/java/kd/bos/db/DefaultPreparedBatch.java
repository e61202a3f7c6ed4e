package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.audit.Auditable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.xdb.ParameterSetter;

/**
 * A prepared SQL that takes parameter rows one by one and runs them as one batch; closing it
 * gives back the statement, the connection and the audit record.
 */
public class DefaultPreparedBatch implements AutoCloseable {

	private final DelegateConnection con;
	private final PreparedStatement ps;
	private final Auditable auditable;
	private int size;

	DefaultPreparedBatch(DelegateConnection con, PreparedStatement ps, Auditable auditable) {
		this.con = con;
		this.ps = ps;
		this.auditable = auditable;
	}

	public void addBatch(Object... params) {
		try {
			ParameterSetter.fill(false, ps, params);
			ps.addBatch();
			size++;
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	public int size() {
		return size;
	}

	public int[] executeBatch() {
		try {
			int[] ret = ps.executeBatch();
			size = 0;
			return ret;
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	@Override
	public void close() {
		try {
			ps.close();
		} catch (SQLException e) {
		}
		try {
			con.close();
		} catch (SQLException e) {
		}
		if (auditable != null) {
			auditable.close();
		}
	}
}
