/*
 * Variant of the close-on-exhaustion wrapper that also closes the query connection holder. Because
 * of the outer isClosed check, the statement and con.close run only once, on the first cleanup
 * while rs is still open.
 */
package kd.bos.xdb.merge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.mergeengine.QueryConnHolder;

public class WrapNextCloseAll extends WrapNextCloseResultSet {

	protected final QueryConnHolder con;
    
    public WrapNextCloseAll(ResultSet rs, PreparedStatement ps, QueryConnHolder con) {
        super(rs, ps);
        this.con = con;
    }

    @Override
    protected void closeCurrentResultSet() throws SQLException {
        if(!rs.isClosed()){
            rs.close();
            if(!ps.isClosed()){
                ps.close();
            }
            con.close();
        }
    }

}
