/*
 * Wraps a ResultSet so its first fetchSize rows are buffered before the rest stream from the
 * cursor; fetch returns rs itself when fetchSize is not positive.
 */
package kd.bos.xdb.merge.resultset.fetched;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergedResultSet;
import kd.bos.xdb.merge.resultset.StreamMergeSet;

public class FetchedResultSet extends MergedResultSet {

    public static ResultSet fetch(ResultSet rs, int fetchSize) throws SQLException {
        return fetchSize > 0 ? new FetchedResultSet(rs, fetchSize) : rs;
    }

    public FetchedResultSet(ResultSet rs, int fetchSize) throws SQLException {
        super(fetchSize > 0 ? new FetchedMergeSet(rs, fetchSize) : new StreamMergeSet(rs), rs.getMetaData());
    }

}
