/*
 * Runs the per-shard SQL statements held by the ExecutionContext in batches and exposes their
 * results as one forward-only cursor, moving on to the next JDBC result set as each one runs out.
 * Loading is lazy: the first batch runs on first access. Once the cursor reaches preLoadSize
 * result sets into a batch, the next batch is submitted asynchronously so it can run while the
 * current one is read. Batches run either on the calling thread or through ParallelExecutor,
 * limited by a per-batch semaphore and a global per-route semaphore. Any failure closes what was
 * opened through ErrorClose before being rethrown as SQLException.
 */
package kd.bos.xdb.mergeengine.resultset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ShardingStats;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.ParallelExecutor;
import kd.bos.xdb.ParallelTag;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLog;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.jdbc.connection.XDBConnection;
import kd.bos.xdb.jdbc.statement.XDBPrepareStatement;
import kd.bos.xdb.merge.ResultSetFactory;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSet;
import kd.bos.xdb.mergeengine.ErrorClose;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.QueryConnHolder;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.collector.StatTimeStamp;

public class ExecutionLazyResultSet implements XDBLogable {
    private final long parallelId;
    
    private ExecutionContext executionContext;
    
    private final ErrorClose errorClose;
    
    /**
     * In stream mode all remaining SQLs load in one batch and no prefetch is started.
     */
    private boolean isStream = false;
    
    /**
     * Index of the next SQLInfo to execute; it only grows, so each SQL runs at most once.
     */
    private int last = 0;
    
    /**
     * The current batch; i is the position of the next result set to switch to, so resultSets[i -
     * 1] is the one being read.
     */
    private ResultSet[] resultSets;
    
    private int i;
    
    private ResultSet resultSet;
    
    /**
     * Futures of the prefetched next batch; null or empty when no prefetch is pending.
     */
    private List<Future<ResultSet>> preLosdListFS;
    
    /**
     * True while SQLs remain beyond those already loaded or submitted.
     */
    private boolean hasNextLoad;
    
    final int mergeStableParallelSize = XDBConfig.getMergeStableParallelSize();
    
    /**
     * Position within a batch at which prefetching starts. For a parallel size of 8 it is 8 / 2 +
     * 1 = 5, for 4 it is 3, and for 3 or less it is 2.
     */
    final int preLoadSize = mergeStableParallelSize > 3 ? mergeStableParallelSize / 2 + 1 : 2;
    
    /**
     * Set once the first batch has loaded. It is volatile, so a write by one thread is visible to
     * init in another.
     */
    private volatile boolean firstPrepare = false;
    
    public ExecutionLazyResultSet(ExecutionContext executionContext) {
        this.parallelId = IDUtil.id();
        this.executionContext = executionContext;
        errorClose = new ErrorClose(this.executionContext);
    }
    
    public void setStream(boolean stream) {
        isStream = stream;
    }
    
    /**
     * Closes the current result set and the batch members not yet reached (positions from i on).
     * It then waits for any prefetched batch and closes those result sets as well, so submitted
     * queries are not left open.
     */
    public void close() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
            for (int j = i; j < resultSets.length; j++) {
                // 避免空Set
                if (resultSets[j] != null && !resultSets[j].isClosed()) {
                    resultSets[j].close();
                    resultSets[j] = null;
                }
            }
            resultSets = null;
        }
        if (getResultSetForFuture()) {
            for (int j = 0; j < resultSets.length; j++) {
                // 避免空Set
                if (resultSets[j] != null && !resultSets[j].isClosed()) {
                    resultSets[j].close();
                    resultSets[j] = null;
                }
            }
            resultSets = null;
        }
    }
    
    public int getSqlsLength() {
        return executionContext.getSqlInfos().length;
    }
    
    public ResultSet getResultSet() throws SQLException {
        init();
        return resultSet;
    }
    
    public ResultSet[] getResultSetSet() throws SQLException {
        init();
        return resultSets;
    }
    
    /**
     * Collects up to n result sets, starting with the current one and advancing through batches as
     * needed. If the results run out first, the array is trimmed: for n = 3 with two left, k = 1
     * finds no next result set and a length-2 array is returned.
     */
    public ResultSet[] getResultSetSet(int n) throws SQLException {
        ResultSet[] returnResultSets = new ResultSet[n];
        for (int k = 0; k < n; k++) {
            returnResultSets[k] = getResultSet();
            if (!nextResultSet()) {
                ResultSet[] tempResultSets = new ResultSet[k + 1];
                System.arraycopy(returnResultSets, 0, tempResultSets, 0, k + 1);
                returnResultSets = tempResultSets;
                break;
            }
        }
        return returnResultSets;
    }
    
    /**
     * Loads the first batch on first use; later calls do nothing.
     */
    private void init() throws SQLException {
        if (!firstPrepare) {
            loadResultSet();
        }
    }
    
    /**
     * Empty result sets are skipped: the loop keeps switching until one yields a row or nothing
     * more can be loaded.
     */
    public boolean next() throws SQLException {
        init();
        if (resultSet.next()) {
            return true;
        } else {
            while (nextResultSet()) {
                if (resultSet.next()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Switches to the next result set of the current batch. Once the batch is used up, it takes
     * the prefetched batch, or, if none was started, loads the next batch synchronously.
     */
    private boolean nextResultSet() throws SQLException {
        if (i < resultSets.length) {
            resultSet = resultSets[i++];
            // With preLoadSize 5, the prefetch is submitted when the fifth result set of the batch
            // becomes current. A batch shorter than preLoadSize never triggers it, so its
            // successor loads synchronously at the end.
            if (hasNextLoad && !isStream && i == preLoadSize) {
                Pair<Boolean, List<Future<ResultSet>>> pair = doLoadFutureResultSet();
                hasNextLoad = pair.getKey();
                preLosdListFS = pair.getValue();
            }
            return true;
        } else {
            return getResultSetForFuture() || (hasNextLoad && loadResultSet());
        }
    }
    
    /**
     * Replaces the batch with the next one and positions on its first result set. It returns false
     * when no SQL is left, which leaves resultSets null.
     */
    public boolean loadResultSet() throws SQLException {
        Pair<Boolean, ResultSet[]> pair = doLoadResultSet();
        hasNextLoad = pair.getKey();
        resultSets = pair.getValue();
        if (resultSets == null) {
            return false;
        }
        resultSet = resultSets[0];
        i = 1;
        return true;
    }
    
    /**
     * Waits for every prefetched future in submission order and makes their results the current
     * batch. The list is then cleared, so a second call returns false until a new prefetch is
     * started.
     */
    private boolean getResultSetForFuture() throws SQLException {
        if (preLosdListFS != null && !preLosdListFS.isEmpty()) {
            try {
                List<ResultSet> rsList = new ArrayList<>(preLosdListFS.size());
                for (Future<ResultSet> f : preLosdListFS) {
                    rsList.add(f.get());
                }
                resultSets = rsList.toArray(new ResultSet[rsList.size()]);
                resultSet = resultSets[0];
                i = 1;
                preLosdListFS.clear();
                errorClose.clear();
                return true;
            } catch (Exception e) {
                errorClose.close(true);
                log.error("XDB execute error: " + e.getMessage(), e);
                throw ExceptionUtil.as(SQLException.class, e);
            }
        }
        return false;
    }
    
    /**
     * Stream mode takes all remaining SQLs, otherwise at most mergeStableParallelSize. For
     * example, 10 SQLs, a size of 4 and last = 8 give leftover 2 and a load of 2, and the returned
     * flag is false because 2 > 2 fails.
     */
    private Pair<Boolean, ResultSet[]> doLoadResultSet() throws SQLException {
        int leftover = executionContext.getSqlInfos().length - last;
        if (leftover > 0) {
            int loadRsCnt = isStream ? leftover : Math.min(leftover, mergeStableParallelSize);
            List<ResultSet> rsList = new ArrayList<>(loadRsCnt);
            try {
                errorClose.clear();
                // Manager queries and single-SQL batches run on the calling thread. Other batches
                // are submitted and then awaited in order, so result order follows SQLInfo order.
                if (executionContext.isForManager() || loadRsCnt == 1) {
                    for (int i = 0; i < loadRsCnt; i++) {
                        SQLInfo si = executionContext.getSqlInfos()[last++];
                        rsList.add(syncExecute(si));
                    }
                } else {
                    List<Future<ResultSet>> listFS = new ArrayList<>(loadRsCnt);
                    // Shared by this batch's tags; it starts from the number of SQLs already
                    // dispatched.
                    AtomicInteger completedCount = new AtomicInteger(last);
                    Semaphore sp = new Semaphore(XDBConfig.get().getSingleParallelSize());
                    for (int i = 0; i < loadRsCnt; i++) {
                        SQLInfo si = executionContext.getSqlInfos()[last++];
                        // Because last was just incremented, the tag receives this SQL's 1-based
                        // position out of the total.
                        ParallelTag tag =
                                new ParallelTag(parallelId, last, executionContext.getSqlInfos().length, completedCount);
                        tag.setSqlInfo(si);
                        listFS.add(asyncExecute(si, tag, sp));
                    }
                    for (Future<ResultSet> f : listFS) {
                        rsList.add(f.get());
                    }
                }
                if (!firstPrepare) {
                    firstPrepare = true;
                }
                return new Pair<>(leftover > loadRsCnt, rsList.toArray(new ResultSet[rsList.size()]));
            } catch (Exception e) {
                errorClose.close(true);
                log.error("XDB execute error: " + e.getMessage(), e);
                throw ExceptionUtil.as(SQLException.class, e);
            }
        } else {
            return new Pair<>(false, null);
        }
    }
    
    /**
     * Submits the next batch without waiting; nextResultSet collects it later through
     * getResultSetForFuture. Unlike doLoadResultSet, it always takes the parallel path and never
     * takes all remaining SQLs at once.
     */
    private Pair<Boolean, List<Future<ResultSet>>> doLoadFutureResultSet() throws SQLException {
        int leftover = executionContext.getSqlInfos().length - last;
        if (leftover > 0) {
            int loadRsCnt = Math.min(leftover, mergeStableParallelSize);
            try {
                errorClose.clear();
                List<Future<ResultSet>> listFS = new ArrayList<>(loadRsCnt);
                AtomicInteger completedCount = new AtomicInteger(last);
                Semaphore sp = new Semaphore(XDBConfig.get().getSingleParallelSize());
                for (int i = 0; i < loadRsCnt; i++) {
                    SQLInfo si = executionContext.getSqlInfos()[last++];
                    ParallelTag tag =
                            new ParallelTag(parallelId, last, executionContext.getSqlInfos().length, completedCount);
                    tag.setSqlInfo(si);
                    listFS.add(asyncExecute(si, tag, sp));
                }
                return new Pair<>(leftover > loadRsCnt, listFS);
            } catch (Exception e) {
                errorClose.close(true);
                log.error("XDB execute error: " + e.getMessage(), e);
                throw ExceptionUtil.as(SQLException.class, e);
            }
        } else {
            return new Pair<>(false, null);
        }
    }
    
    /**
     * Runs one SQL on the calling thread and records execution time through the metrics timestamp.
     * The connection is released in finally whenever one was obtained.
     */
    private ResultSet syncExecute(SQLInfo si) throws SQLException {
        XDBLog.logSharding(si, executionContext.isForManager(), null);
        Connection con = null;
        try (StatTimeStamp ss = executionContext.getMetrics().collectExecuteSpent()) {
            PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(this.errorClose,
                    con = XDBConnection.get().requireConnection(null, executionContext, this.errorClose), si.getSql(),
                    executionContext.getQueryTimeoutSeconds(), executionContext.getMetrics());
            // Configuration picks the parameter filler: either a per-database-type filler or
            // ParameterSetter.
            if (XDBConfig.paramUseOpenGaussFiller()) {
                ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                        .fill(si.isShardingSQL(), ps, si.getParams());
            } else {
                ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
            }
            ResultSet rs = ResultSetFactory.get(ps.executeQuery(), ps,
                    new QueryConnHolder(con, executionContext.getConnectionHolder()));
            // Sharding SQL results are wrapped by FetchedResultSet.fetch with the configured fetch
            // size.
            if (si.isShardingSQL()) {
                rs = FetchedResultSet.fetch(rs, XDBConfig.get().getFetchSize());
            }
            return rs;
        } finally {
            if (con != null) {
                XDBConnection.get().releaseConnectionForQuery(con, executionContext.getConnectionHolder());
            }
        }
    }
    
    /**
     * Blocks the caller until both the batch semaphore and the route's global semaphore grant a
     * permit, so a batch never has more tasks in flight than either allows. The task releases both
     * permits, with its connection, in finally whatever the outcome.
     */
    private Future<ResultSet> asyncExecute(final SQLInfo si, final ParallelTag tag, Semaphore sp)
            throws SQLException {
        try {
            sp.acquire();
            XDBConnection.getGlobalParallelSizeSemaphore(executionContext.getDbRoute()).acquire();
        } catch (InterruptedException e) {
            log.error("XDB execute error: " + e.getMessage(), e);
            throw ExceptionUtil.as(SQLException.class, e);
        }
        ParallelExecuteContext pec = executionContext.getParallelExecuteContext();
        return ParallelExecutor.submit(() -> {
            // The parallel thread context is installed on the worker only when parallel execution
            // is enabled, and it is cleared in finally under the same condition.
            if (XDBConfig.get().isEnableParallelExecute()) {
                ParallelExecutor.setupParallelThreadContext(tag, pec, executionContext.getMetrics());
            }
            
            ShardingStats shardingSql = ShardingStats.create();
            shardingSql.setOriginalSQL(executionContext.getOriginalSQL());
            shardingSql.setShardingCount(executionContext.getSqlInfos().length);
            Connection con = null;
            try (StatTimeStamp ss = executionContext.getMetrics().collectExecuteSpentSync()) {
                PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(this.errorClose,
                        con = XDBConnection.get().requireConnection(tag, executionContext, this.errorClose),
                        si.getSql(), executionContext.getQueryTimeoutSeconds(), executionContext.getMetrics());
                if (XDBConfig.paramUseOpenGaussFiller()) {
                    ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                            .fill(si.isShardingSQL(), ps, si.getParams());
                } else {
                    ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                }
                ResultSet rs = ResultSetFactory.get(ps.executeQuery(), ps,
                        new QueryConnHolder(con, executionContext.getConnectionHolder()));
                if (si.isShardingSQL()) {
                    rs = FetchedResultSet.fetch(rs, XDBConfig.get().getFetchSize());
                }
                return rs;
            } finally {
                XDBConnection.get().releaseConnectionForQuery(con, executionContext.getConnectionHolder());
                XDBConnection.getGlobalParallelSizeSemaphore(executionContext.getDbRoute()).release();
                sp.release();
                if (XDBConfig.get().isEnableParallelExecute()) {
                    ParallelExecutor.clearParallelThreadContext(tag, pec);
                }
            }
        });
    }
}
