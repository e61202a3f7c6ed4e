/*
 * Proxy that releases the underlying result set and statement as soon as next reports no more
 * rows, instead of waiting for close. nextClosed stops further reads after exhaustion, and
 * realClosed makes close run its cleanup at most once.
 */
package kd.bos.xdb.merge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class WrapNextCloseResultSet extends ProxyResultSet {

    protected final PreparedStatement ps;


    protected ResultSetMetaData md;
    protected boolean nextClosed = false;
    protected boolean realClosed = false;

    public WrapNextCloseResultSet(ResultSet rs, PreparedStatement ps) {
        super(rs);
        this.ps = ps;
    }

    @Override
    public boolean next() throws SQLException {
        // After exhaustion it returns false again without touching the already closed result set.
        if(nextClosed){
            return false;
        }

        if(rs.next()){
            return true;
        }else{
            if(!nextClosed){
            	nextClosed = true;
            	// Metadata is cached before closing because a closed result set can no longer
            	// supply it, and getMetaData falls back to this copy.
            	md = rs.getMetaData();
            	closeCurrentResultSet();
            }
            return false;
        }
    }

    @Override
    public void close() throws SQLException {
        if(!realClosed) {
        	realClosed = true;
        	// If iteration never reached the end, close performs the cleanup now. If next already
        	// did it, nothing more runs.
        	if(!nextClosed) {
        		md = rs.getMetaData();
        		closeCurrentResultSet();
        	}
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if(nextClosed || realClosed) {
        	return md;
        }
        return rs.getMetaData();
    }

    protected void closeCurrentResultSet() throws SQLException {
        if(!rs.isClosed()){
            rs.close();
            if(!ps.isClosed()){
                ps.close();
            }
        }
    }

}
