/*
 * Reads rows into Object arrays up to fetchSize and wraps them in an in-memory DataSet. When that
 * limit is reached, it hands the still-open ResultSet to a second DataSet that goes on reading it.
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.exception.SecureExceptionUtil;

/**
 * The first fetchSize rows of a query read at once, and the rest as a DataSet still reading the
 * open result set (null when the first rows were all).
 */
public class PeekingDataSet {

	private final DataSet peeked;
	private final DataSet remaining;

	PeekingDataSet(String algoKey, ResultSet rs, RowMeta rowMeta, int fetchSize) {
		// The starting capacity is capped at 1024 and floored at 0, so a huge or negative
		// fetchSize never decides the list size.
		List<Object[]> rows = new ArrayList<>(Math.max(0, Math.min(fetchSize, 1024)));
		boolean more = false;
		try {
			int n = rowMeta.getFieldCount();
			// The size test runs before rs.next(), so no row is taken past the limit and then lost
			// between the two DataSets.
			while (rows.size() < fetchSize && rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			// Exactly fetchSize rows still gives a remaining DataSet even if nothing follows. A
			// fetchSize of 0 or less reads nothing here and leaves every row to remaining.
			more = rows.size() >= fetchSize;
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
		peeked = Algo.create(algoKey).createDataSet(rows, rowMeta);
		remaining = more ? Algo.create(algoKey).createDataSet(rs, rowMeta) : null;
	}

	public DataSet getPeeked() {
		return peeked;
	}

	public DataSet getRemaining() {
		return remaining;
	}
}
