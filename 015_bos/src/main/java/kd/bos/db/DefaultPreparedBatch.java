/*
 * Collects parameter rows for one prepared statement and runs them as a single JDBC batch. A row
 * is set either by index through setParam or passed whole to addBatch. size counts the rows added
 * since the last executeBatch. close always tries the statement, the connection and the audit
 * record in that order.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.audit.Auditable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.xdb.ParameterSetter;

/**
 * A prepared SQL that takes parameter rows one by one and runs them as one batch; closing it
 * gives back the statement, the connection and the audit record.
 */
public class DefaultPreparedBatch implements PreparedBatch {

	private final DelegateConnection con;
	private final PreparedStatement ps;
	private final Auditable auditable;
	/**
	 * The parameters given through setParam. The row is not cleared by addBatch, so its values
	 * carry over to the next row unless they are set again.
	 */
	private final List<Object> row = new ArrayList<>();
	private int size;

	DefaultPreparedBatch(DelegateConnection con, PreparedStatement ps, Auditable auditable) {
		this.con = con;
		this.ps = ps;
		this.auditable = auditable;
	}

	@Override
	public void setParam(int index, Object value) {
		// Pads with nulls up to the index. For example, setParam(2, x) on an empty row gives
		// [null, null, x].
		while (row.size() <= index) {
			row.add(null);
		}
		row.set(index, value);
	}

	/**
	 * Without params, adds the row set by setParam.
	 */
	@Override
	public void addBatch(Object... params) {
		try {
			ParameterSetter.fill(false, ps, params.length == 0 ? row.toArray() : params);
			ps.addBatch();
			size++;
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	public int size() {
		return size;
	}

	@Override
	public int[] executeBatch() {
		try {
			int[] ret = ps.executeBatch();
			// Reset only on success. After a failure, size still counts the rows that were added.
			size = 0;
			return ret;
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	@Override
	public void close() {
		try {
			// Close errors are ignored, so that the connection and the audit record are still
			// released.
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
