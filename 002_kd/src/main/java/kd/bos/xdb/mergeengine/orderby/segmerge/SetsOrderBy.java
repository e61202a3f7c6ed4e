/*
 * Cursor over merged sorted sources: hasNext advances, next or zero-based get reads, and close
 * releases.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.SQLException;

public interface SetsOrderBy {

    boolean hasNext() throws SQLException;

    Object[] next() throws SQLException;

    Object get(int index) throws SQLException;

    void close() throws SQLException;
}
