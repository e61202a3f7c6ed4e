/*
 * Shared singleton that hands out JDBC connections from a ParallelConnectionHolder and keeps
 * per-tenant semaphores that cap global parallelism. The holder comes either from the thread's
 * ConnectionProvider or from a given ExecutionContext. Each acquired connection can be registered
 * with an AutoCloseSet or an ErrorClose so it is closed later. When the holder returns its main
 * connection, the optional ParallelTag is marked for serial execution. The caller hands
 * connections back through releaseConnectionForQuery, which must use the same holder that issued
 * them.
 */
package kd.bos.xdb.jdbc.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelTag;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.eventbus.RequestContextInfo;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.mergeengine.ErrorClose;
import kd.bos.xdb.mergeengine.ExecutionContext;

public class XDBConnection {
    
    static final XDBConnection connection = new XDBConnection();
    
    public static XDBConnection get(){
        return connection;
    }
    
    /**
     * One semaphore per tenant, account and lowercased route. computeIfAbsent creates it once with
     * the global parallel size configured at that moment, so a later config change does not resize
     * existing entries.
     */
    private static final ConcurrentHashMap<String, Semaphore> globalParallelSizeMap = new ConcurrentHashMap<>(64);

	
	public static Semaphore getGlobalParallelSizeSemaphore(){
		// Uses the current ExtContext route. It throws NullPointerException if no route is set.
		String dbRoute = ExtContext.get().getDBRoute().toLowerCase();
		return getGlobalParallelSizeSemaphore(dbRoute);
	}
	
	public static Semaphore getGlobalParallelSizeSemaphore(String dbRoute){
		RequestContextInfo rc = RequestContextInfo.get();
		// The key joins tenant id, account id and the lowercased route, so "MAIN" and "main" share
		// one semaphore.
		return globalParallelSizeMap.computeIfAbsent(rc.getTenantId() + '#' + rc.getAccountId() + '#' + dbRoute.toLowerCase(), key -> new Semaphore(XDBConfig.get().getGlobalParallelSize()));
	}
	
    /**
     * Variant without a ParallelTag. Note the parameter order differs from the overload it calls.
     */
    public Connection requireConnection(AutoCloseSet autoCloseSet, boolean isForManager, boolean canUseNoneMainConnection, String querySQL) throws SQLException {
    	return requireConnection(null, isForManager, autoCloseSet, canUseNoneMainConnection, querySQL);
    }
    
    /**
     * The holder is looked up from the current thread's ConnectionProvider. The connection is
     * added to autoCloseSet only when one is given. A main connection flags the tag so work on it
     * is not run in parallel.
     */
    public Connection requireConnection(ParallelTag tag, boolean isForManager, AutoCloseSet autoCloseSet, boolean canUseNoneMainConnection, String querySQL) throws SQLException {
        ParallelConnectionHolder connectionHolder = ConnectionProvider.get().getConnectionHolder();
        Connection con = connectionHolder.requireConnection(isForManager, canUseNoneMainConnection, querySQL);
        if(autoCloseSet != null) {
        	autoCloseSet.add(con);
        }
        if(tag != null && connectionHolder.isMainConnection(con)) {
        	tag.tagSerialExcution();
        }
        return con;
    }
    
	public void releaseConnectionForQuery(Connection con) {
		releaseConnectionForQuery(con, ConnectionProvider.get().getConnectionHolder());
	}
    
    public void releaseConnectionForQuery(Connection con, ParallelConnectionHolder connectionHolder) {
    	// A null connection is ignored, so callers may release in a finally block even when
    	// acquisition failed.
    	if(con != null) {
    		connectionHolder.releaseForSharing(con);
    	}
    }
    
    public Connection requireConnection(ParallelTag tag, ExecutionContext executionContext, AutoCloseSet autoCloseSet) throws SQLException {
    	Connection con = requireConnection(tag, executionContext);
    	if(autoCloseSet != null) {
    		autoCloseSet.add(con);
    	}
    	return con;
    }
    
    public Connection requireConnection(ParallelTag tag, ExecutionContext executionContext, ErrorClose errorClose) throws SQLException {
    	Connection con = requireConnection(tag, executionContext);
    	if(errorClose != null) {
    		errorClose.add(con);
    	}
    	return con;
    }
    
    /**
     * Uses the holder carried by the ExecutionContext instead of the thread's provider. It passes
     * !isWrittenInTX() as canUseNoneMainConnection, so once the context has written inside a
     * transaction the holder is asked to stay on its main connection.
     */
    public Connection requireConnection(ParallelTag tag, ExecutionContext executionContext) throws SQLException {
    	ParallelConnectionHolder connectionHolder = executionContext.getConnectionHolder();
    	Connection con = connectionHolder.requireConnection(executionContext.isForManager(), 
    			!executionContext.isWrittenInTX(), executionContext.getOriginalSQL());
		if(tag != null && connectionHolder.isMainConnection(con)) {
        	tag.tagSerialExcution();
        }
		return con;
    }
	
}
