/*
 * Single-method callback that maps a parameter to a result and may throw SQLException.
 */
package kd.bos.xdb.merge;

import java.sql.SQLException;

public interface MergeCallback<R,P> {

    R callback(P p) throws SQLException;

}
