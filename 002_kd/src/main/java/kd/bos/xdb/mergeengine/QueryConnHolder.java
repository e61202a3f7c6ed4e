/*
 * Pairs one query connection with the holder that owns it, so close hands that connection back
 * through the holder without rollback.
 */
package kd.bos.xdb.mergeengine;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.xdb.ParallelConnectionHolder;

public class QueryConnHolder {
	private final ParallelConnectionHolder connectionHolder;
	private final Connection connection;
	public QueryConnHolder(Connection connection, ParallelConnectionHolder connectionHolder) {
		this.connection = connection;
		this.connectionHolder = connectionHolder;
	}
	public void close() throws SQLException {
		connectionHolder.closeConnection(connection, false);
	}
}
