/*
 * Reads a JDBC ResultSet through the MergeSet interface, optionally buffering its first rows in a
 * DataSetRowSet. While useFetched is true, next and get serve the buffer; once the buffer is
 * exhausted the flag is cleared for good and all later reads go straight to the ResultSet.
 */
package kd.bos.xdb.merge.resultset.fetched;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.merge.resultset.dataset.DataSetRowSet;

public final class FetchedMergeSet implements MergeSet {
    private boolean useFetched;
    private DataSetRowSet rowSet;
    private ResultSet rs;

    public FetchedMergeSet(ResultSet rs, int fetchSize) throws SQLException {
        if (fetchSize > 0) {
            rowSet = new DataSetRowSet(rs, fetchSize);
            useFetched = true;
        } else {
            useFetched = false;
        }
        this.rs = rs;
    }

    @Override
    public boolean next() throws SQLException {
        if (useFetched) {
            if (rowSet.next()) {
                return true;
            }
            // After the last buffered row, this same call continues with rs.next() instead of
            // reporting the end.
            useFetched = false;
        }
        return rs.next();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        if (useFetched) {
            return ObjectConverter.convert(rowSet.getRow().get(columnIndex), type);
        } else {
            // JDBC columns are 1-based, so the 0-based index is shifted by one.
            return ObjectConverter.convert(rs.getObject(columnIndex + 1), type);
        }
    }

    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        if (useFetched) {
            int columnIndex = rowSet.getColumnIndexMap().get(columnName.toLowerCase());
            return ObjectConverter.convert(rowSet.getRow().get(columnIndex), type);
        } else {
            return ObjectConverter.convert(rs.getObject(columnName), type);
        }
    }

    @Override
    public void close() throws SQLException {
        // Both references are cleared, so a second close does nothing.
        if (rs != null) {
            if (rowSet != null) {
                rowSet.close();
            }
            rs.close();
            this.rowSet = null;
            this.rs = null;
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Metadata always comes from rs, even while buffered rows are served.
        return rs.getMetaData();
    }

}
