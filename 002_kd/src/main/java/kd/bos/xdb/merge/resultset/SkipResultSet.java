/*
 * A ProxyResultSet whose next() uses up the pending skip count on the wrapped rs before it
 * forwards the call.
 */
package kd.bos.xdb.merge.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.merge.ProxyResultSet;

/**
 * Skips the first offset rows of rs on the first next(). A single shard was asked for offset +
 * length rows from its start, so skipping the offset leaves the requested page.
 */
public class SkipResultSet extends ProxyResultSet {

	private int skip;

	public SkipResultSet(ResultSet rs, int offset) {
		super(rs);
		this.skip = offset;
	}

	@Override
	public boolean next() throws SQLException {
		for (; skip > 0; skip--) {
			if (!rs.next()) {
				// Zeroed so that later calls don't skip again; e.g. offset 5 over 3 rows returns
				// false at once.
				skip = 0;
				return false;
			}
		}
		return rs.next();
	}

}
