/*
 * Runs SQL through the sharding engine and executes the resulting physical statements over JDBC,
 * serving as the XDB entry point for queries, updates, plain execution and two kinds of batch.
 * Each call first passes the SQL through trans, lets the engine split it into SQLInfo pieces, runs
 * each piece on a connection obtained from XDBConnection and tracked in a per-call AutoCloseSet,
 * and then merges result sets or adds up update counts. Multi-piece and union queries fan out to
 * ParallelExecutor under semaphores. A thread-local stack of manage contexts switches connection
 * requests to manager mode and keeps multi-piece queries on the calling thread. On failure the
 * AutoCloseSet is closed with rollback and the exception is logged and converted to SQLException.
 */
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.thread.ShardingStats;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.engine.ShardingEngine;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.exception.XdbException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.jdbc.connection.XDBConnection;
import kd.bos.xdb.jdbc.statement.XDBPrepareStatement;
import kd.bos.xdb.jdbc.statement.XDBStatement;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.ResultSetFactory;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSet;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.MergeEngineFactory;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.collector.StatTimeStamp;

/**
 *
 * XDB执行器
 * 
 */
public class XDBExecutor implements XDB, XDBLogable {

    /**
     * Per-thread stack of open manage contexts: withManageContext pushes onto it and each
     * context's close pops the last entry, so nested contexts must be closed in reverse order of
     * opening. isForManager reports manager mode while the stack is non-empty.
     */
    private static final ThreadLocal<LinkedList<XDBManageContext>> manageContextListTH = new ThreadLocal<>();

    /**
     * Configuration and sharding engine are fetched once when the class loads and shared by every
     * call and every parallel worker.
     */
    private static final XDBConfig config = XDBConfig.get();
    private static final ShardingEngine engine = ShardingEngineFactory.get();

    /**
     * Shared instance created in the static initializer, so the exporter service in the
     * constructor is started as soon as this class is initialized.
     */
    static final XDBExecutor instance = new XDBExecutor();

    protected XDBExecutor() {
        ExporterService.start();
    }

    /**
     * True only when XDB is globally enabled and a sharding configuration exists for the table; a
     * table with no configuration counts as not sharded.
     */
    @Override
    public boolean isSharding(String tableName) {
        return XDBConfig.isXDBEnabled()
                && XDBConfig.getShardingConfigProvider().getConfig(tableName) != null;
    }

    /**
     * Returns the physical SQLs the statement would run, without executing them. A union result is
     * a chain of ShardingResults linked through getUnionShardingResult; the loop walks the chain
     * to its end so that the pieces of every union branch land in one list, in branch order.
     */
    @Override
    public List<SQLInfo> extractSQLs(String sql, Object... params) throws SQLException {
        sql = trans(sql);
        ShardingResult sr = engine.sharding(sql, params);
        List<SQLInfo> ret = new ArrayList<>(4);
        if (sr.withUnion()) {
            do {
                ret.addAll(Arrays.asList(sr.getSQLInfos()));
                sr = sr.getUnionShardingResult();
            } while (sr != null);
        } else {
            ret.addAll(Arrays.asList(sr.getSQLInfos()));
        }
        // The same dialect marking that execute applies is done here, so callers see the SQL text
        // as it would be sent.
        for(SQLInfo si:ret) {
            si.setSql(markDialectSQL(si.getSql()));
        }
        return ret;
    }

    /**
     * Keeps the untranslated SQL for logging, connection requests and error messages, while the
     * translated text is what gets sharded. Only select statements are accepted; any other
     * statement type the engine reports is rejected before a connection is taken.
     */
    @Override
    public ResultSet query(String sql, Object... params) throws SQLException {
        MetricsCollector mc = MetricsCollector.getCurrent();
        final String originalSQL = sql;
        sql = trans(sql);
        ShardingResult sr = engine.sharding(sql, params);
        if (sr.getStatementInfo() != null && sr.getStatementInfo().getStatementType() != StatementType.select) {
            throw new XdbException("Query non select statement: " + sql);
        }
        // When stable merging is enabled, the merge engine takes over execution and merging
        // entirely, and none of the code below runs.
        if(XDBConfig.isMergeStableEnable()) {
            return doStableQuery(sr,originalSQL);
        }
        final AutoCloseSet autoCloseSet = new AutoCloseSet();
        int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
        final boolean writtenInTX = ExtContext.writtenInTX(sql);

        // Each union branch is itself a sharded query and runs as one parallel task through
        // doQuery. The first pass only counts the branches, because every ParallelTag needs the
        // total round count up front; for example a chain of three branches gives roundCount 3 and
        // tags numbered 1, 2 and 3.
        if(sr.withUnion()) {
            List<Pair<ShardingResult, ResultSet> > rss = new ArrayList<>();
            List<Future<Pair<ShardingResult, ResultSet>> > listFS = new ArrayList<>(2);
            ShardingResult unionSR = sr;
            int roundCount = 0;
            while (unionSR != null) {
                unionSR = unionSR.getUnionShardingResult();
                ++roundCount;
            }

            unionSR = sr;
            int round = 0;
            final AtomicInteger completedCount = new AtomicInteger();
            // The semaphore caps how many branches run at once at the single-parallel size: a
            // permit is taken before each submit and released in the worker's finally block, so
            // the submitting loop blocks once the cap is reached.
            final Semaphore sp = new Semaphore(config.getSingleParallelSize());
            while (unionSR != null) {
                // The parallel context and metrics collector are captured on the calling thread
                // and installed in the worker thread, then cleared after it finishes, but only
                // when parallel execution is enabled.
                final ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
                final ShardingResult cur = unionSR;
                final ParallelTag tag = new ParallelTag(autoCloseSet.parallelId(), ++round, roundCount, completedCount);
                try {
                    sp.acquire();
                } catch (InterruptedException interrupted) {
                    throw logAndConvertException(interrupted);
                }
                Future<Pair<ShardingResult, ResultSet>> f = ParallelExecutor.submit(
                    () -> {
                        if(config.isEnableParallelExecute()) {
                            ParallelExecutor.setupParallelThreadContext(tag, pec, mc);
                        }
                        try {
                            ResultSet rs = doQuery(cur, originalSQL, engine, autoCloseSet, queryTimeoutSeconds, tag, mc,
                                writtenInTX);
                            return new Pair<>(cur, rs);
                        } finally {
                            sp.release();
                            if (config.isEnableParallelExecute()) {
                                ParallelExecutor.clearParallelThreadContext(tag);
                            }
                        }
                    });
                listFS.add(f);
                unionSR = unionSR.getUnionShardingResult();
            }

            // Futures are read in submission order, so rss lists the branch results in the order
            // of the union chain; the first branch failure stops the wait and is converted into
            // SQLException.
            try {
                for (Future<Pair<ShardingResult, ResultSet>> f :listFS) {
                    rss.add(f.get());
                }
            } catch (Exception ex) {
                throw logAndConvertException(ex);
            }
            // Records the union root's select feature on the collector before the branch results
            // are merged by MergeManager.union.
            mc.sqlFeature().setSelectFeature(sr.getUnionRootSelectFeature());
            return MergeManager.union(engine.getShardingConfigProvider(), sr.getStatementInfo(), rss, sr.getParentStmt(), sr.getSelectFeature(),
                    sr.getUnionRootSelectFeature(), mc);
        }
        return doQuery(sr, originalSQL, engine, autoCloseSet, queryTimeoutSeconds, null, mc, writtenInTX);
    }

    /**
     * Runs every SQLInfo of one ShardingResult and merges the result sets. A single piece, or any
     * call inside a manage context, runs sequentially on the current thread; otherwise each piece
     * is a parallel task. Connections are handed back through releaseConnectionForQuery once the
     * piece's statement is executed, while the statements stay registered in autoCloseSet for a
     * later close.
     */
    private ResultSet doQuery(final ShardingResult sr,
                              final String originalSQL, ShardingEngine engine,
                              final AutoCloseSet autoCloseSet, int queryTimeoutSeconds,
                              final ParallelTag parentTag, final MetricsCollector mc, final boolean writtenInTX) throws SQLException {
        SQLInfo[] sqlInfos = sr.getSQLInfos();
        int roundCount = sqlInfos.length;
        final List<ResultSet> rsList = new ArrayList<>(roundCount);
        final boolean forManager = isForManager();
        try {
            if (roundCount == 1 || forManager) {
                for (SQLInfo si : sqlInfos) {
                    XDBLog.logSharding(si, forManager,  null);
                    Connection con = null;
                    try {
                        // Time spent preparing, filling and executing is measured by the
                        // StatTimeStamp and reported to the collector when the try block ends.
                        try (StatTimeStamp spent = mc.collectExecuteSpent()) {
                            PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
                                con = XDBConnection.get().requireConnection(parentTag, isForManager(), autoCloseSet, !writtenInTX, originalSQL),
                                si.getSql(),
                                queryTimeoutSeconds,
                                mc);
                            // Parameters are bound either by a filler chosen from the current
                            // connection holder's database type or by the generic ParameterSetter,
                            // depending on the OpenGauss filler switch; the same choice is made in
                            // every execution path below.
                            if (XDBConfig.paramUseOpenGaussFiller()) {
                                ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                                    .fill(si.isShardingSQL(), ps, si.getParams());
                            } else {
                                ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                            }
                            ResultSet rs = ResultSetFactory.get(ps.executeQuery(), ps, null);
                            // Result sets of sharded pieces go through FetchedResultSet with the
                            // configured fetch size, while non-sharded results are used as
                            // returned by ResultSetFactory.
                            if (si.isShardingSQL()) {
                                rs = FetchedResultSet.fetch(rs, config.getFetchSize());
                            }
                            rsList.add(rs);
                        }
                    } finally {
                        if(con != null) {
                            XDBConnection.get().releaseConnectionForQuery(con);
                        }
                    }
                }
            } else {
                // The piece-count limit applies only when an ExceedShardingQueryLimit setting
                // exists for the call and does not ask to skip it. For example, with a limit of
                // 64, a query sharded into 65 tables fails here before any task is submitted,
                // while 64 tables still pass.
                if (ExceedShardingQueryLimit.get() != null
                        && !ExceedShardingQueryLimit.get().isSkipExceedLimit()
                        && roundCount > config.getExceedShardingtableQueryLimit()) {
                    throw new LimitedSQLException(
                            XDBErrorCode.exceedShardingTableQueryLimit,
                            BosRes.get("bos-xdb", "XDBExecutor_1", "查询分片数量过载，请缩小范围进行查询，原始SQL:{0}，分片数量:{1}。", originalSQL, roundCount)
                    );
                }
                List<Future<ResultSet>> listFS = new ArrayList<>(roundCount);
                int round = 0;
                final MetricsCollector finalMC = mc;
                final AtomicInteger completedCount = new AtomicInteger();
                final ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
                // Two permits guard each task: the per-query semaphore limits this query's
                // concurrency, and the global semaphore from XDBConnection limits parallel pieces
                // across all queries. The worker's finally block releases both.
                final Semaphore sp = new Semaphore(config.getSingleParallelSize());
                for (SQLInfo si : sqlInfos) {
                    final ParallelTag tag = new ParallelTag(autoCloseSet.parallelId(), ++round, roundCount, completedCount);
                    tag.setSqlInfo(si);
                    try {
                        sp.acquire();
                        XDBConnection.getGlobalParallelSizeSemaphore().acquire();
                    } catch (InterruptedException interrupted) {
                        throw logAndConvertException(interrupted);
                    }
                    Future<ResultSet> f = ParallelExecutor.submit(
                        () -> {
                            if (config.isEnableParallelExecute()) {
                                ParallelExecutor.setupParallelThreadContext(tag, pec, finalMC);
                            }
                            // Sharding statistics record the original SQL and the piece count for
                            // each parallel piece.
                            ShardingStats shardingSql = ShardingStats.create();
                            shardingSql.setOriginalSQL(originalSQL);
                            shardingSql.setShardingCount(roundCount);
                            Connection con = null;
                            try {
                                try (StatTimeStamp spent = finalMC.collectExecuteSpentSync()) {
                                    PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
                                        con = XDBConnection.get().requireConnection(tag, isForManager(), autoCloseSet, !writtenInTX, originalSQL),
                                        si.getSql(),
                                        queryTimeoutSeconds,
                                        finalMC);
                                    if (XDBConfig.paramUseOpenGaussFiller()) {
                                        ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                                            .fill(si.isShardingSQL(), ps, si.getParams());
                                    } else {
                                        ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                                    }
                                    ResultSet rs = ResultSetFactory.get(ps.executeQuery(), ps, null);
                                    if (si.isShardingSQL()) {
                                        rs = FetchedResultSet.fetch(rs, config.getFetchSize());
                                    }
                                    return rs;
                                }
                            } finally {
                                if(con != null) {
                                    XDBConnection.get().releaseConnectionForQuery(con);
                                }
                                XDBConnection.getGlobalParallelSizeSemaphore().release();
                                sp.release();
                                if (config.isEnableParallelExecute()) {
                                    ParallelExecutor.clearParallelThreadContext(tag);
                                }
                            }
                        });
                    listFS.add(f);
                }
                // Waiting on futures in submission order keeps rsList aligned with the order of
                // sqlInfos, which is the order the merge receives.
                for (Future<ResultSet> f : listFS) {
                    rsList.add(f.get());
                }
            }
        } catch (Exception ex) {
            close(autoCloseSet, true);
            throw logAndConvertException(ex);
        }
        // On success nothing is closed here; closing autoCloseSet without rollback is handed to
        // MergeManager.merge as a callback.
        return MergeManager.merge(engine.getShardingConfigProvider(),
                sr.getStatementInfo(),
                () -> close(autoCloseSet, false),
                rsList.toArray(new ResultSet[rsList.size()]),
                sr.getSelectFeature(),
                mc);
    }

    private ResultSet doStableQuery(final ShardingResult sr, final String originalSQL) throws SQLException {
        return MergeEngineFactory.get(sr).merge(createExecutionContext(sr, originalSQL));
    }

    /**
     * writtenInTX is computed from the translated SQL, as in query, but the execution context
     * keeps the untranslated original.
     */
    private ExecutionContext createExecutionContext(final ShardingResult sr, final String originalSQL) throws SQLException {
        return new ExecutionContext(sr, originalSQL,
            isForManager(),
            ExtContext.writtenInTX(trans(originalSQL)),
            QueryTimeoutImpl.getQueryTimeoutSeconds());
    }

    /**
     * Runs every sharded piece in sequence and returns the sum of their update counts; for
     * example, a delete split across three tables that removes 2, 0 and 5 rows returns 7. Each
     * prepared statement is closed right after execution, and the AutoCloseSet is closed in
     * finally with rollback only when an exception occurred.
     */
    @Override
    public int update(String sql, Object... params) throws SQLException {
        AutoCloseSet autoCloseSet = new AutoCloseSet();
        boolean rollback = false;
        int count = 0;
        try {
            sql = trans(sql);
            ShardingResult sr = engine.sharding(sql, params);
            SQLInfo[] sqlInfos = sr.getSQLInfos();
            int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
            MetricsCollector mc = MetricsCollector.getCurrent();
            for (SQLInfo si : sqlInfos) {
                XDBLog.logSharding(si, isForManager());
                try (StatTimeStamp spent = mc.collectExecuteSpent()) {
                    try (PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
                        XDBConnection.get().requireConnection(autoCloseSet, isForManager(), false, null),
                        si.getSql(),
                        queryTimeoutSeconds,
                        mc)) {
                        if (XDBConfig.paramUseOpenGaussFiller()) {
                            ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType()).
                                fill(si.isShardingSQL(), ps, si.getParams());
                        } else {
                            ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                        }
                        count += ps.executeUpdate();
                    }
                }
            }
        } catch (Exception ex) {
            rollback = true;
            throw logAndConvertException(ex);
        } finally {
            close(autoCloseSet, rollback);
        }
        return count;
    }

    /**
     * Runs every sharded piece and returns true only if every piece's execute returned true.
     * Because &= is not short-circuit, later pieces still run after a piece returns false. Unlike
     * update, each piece's SQL is passed through markDialectSQL first.
     */
    @Override
    public boolean execute(String sql, Object... params) throws SQLException {
        AutoCloseSet autoCloseSet = new AutoCloseSet();
        boolean rollback = false;
        boolean b = true;
        try {
            sql = trans(sql);
            ShardingResult sr = engine.sharding(sql, params);
            SQLInfo[] sqlInfos = sr.getSQLInfos();
            int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
            for (SQLInfo si : sqlInfos) {
                XDBLog.logSharding(si, isForManager());
                b &= doExecute(si.isShardingSQL(), autoCloseSet, markDialectSQL(si.getSql()), si.getParams(),
                        XDBConnection.get().requireConnection(autoCloseSet, isForManager(), false, null),
                        queryTimeoutSeconds);
            }
        } catch (Exception ex) {
            rollback = true;
            throw logAndConvertException(ex);
        } finally {
            close(autoCloseSet, rollback);
        }
        return b;
    }

    /**
     * With no parameters the SQL runs on a plain Statement; an empty array is treated the same as
     * null. Otherwise it runs on a prepared statement whose parameters are filled first. The SQL
     * text is recorded on the collector only when action metrics are enabled.
     */
    private boolean doExecute(boolean shardingSQL, AutoCloseSet autoCloseSet, String sql, Object[] params,
                              Connection con, int queryTimeoutSeconds) throws SQLException {
        MetricsCollector mc = MetricsCollector.getCurrent();
        if(mc.isActionMetricEnabled()) {
            mc.collectSQL(sql);
        }
        if(params != null && params.length != 0) {
            try (StatTimeStamp spent = mc.collectExecuteSpent()) {
                try (PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(
                        autoCloseSet,
                        con,
                        sql,
                        queryTimeoutSeconds,
                        mc)) {
                    if (XDBConfig.paramUseOpenGaussFiller()) {
                        ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                            .fill(shardingSQL, ps, params);
                    } else {
                        ParameterSetter.fill(shardingSQL, ps, params);
                    }
                    return ps.execute();
                }
            }
        } else {
            try (StatTimeStamp spent = mc.collectExecuteSpent()) {
                try (Statement stmt = XDBStatement.get().createStatement(autoCloseSet, con, queryTimeoutSeconds)) {
                    return stmt.execute(sql);
                }
            }
        }
    }
    
    /**
     * Empty or null parameter lists run the SQL once without parameters, and a single row runs as
     * a plain update; in both cases the result is a one-element array. Only two or more rows take
     * the batch path below.
     */
    @Override
    public int[] executeBatch(String sql, List<Object[]> paramsList) throws SQLException {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[] { update(sql) };
        }
        if (paramsList.size() == 1) {
            return new int[] { update(sql, paramsList.get(0)) };
        }
        MetricsCollector mc = MetricsCollector.getCurrent();
        AutoCloseSet autoCloseSet = new AutoCloseSet();
        boolean rollback = false;
        int[] ret;
        try {
            sql = trans(sql);
            final boolean isForManager = isForManager();
            int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
            // A null result from batchSharding means no row needs sharding, so all rows go into
            // one prepared-statement batch on the SQL as written. The returned array then comes
            // straight from executeBatch.
            ShardingResult[] srs = engine.batchSharding(sql, paramsList);
            DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
            if (srs == null) {
                XDBLog.logSharding(new SQLInfo(sql, paramsList.toArray(), false), isForManager());
                PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
                    XDBConnection.get().requireConnection(autoCloseSet, isForManager, false, null),
                    sql,
                    queryTimeoutSeconds,
                    mc);
                if (XDBConfig.paramUseOpenGaussFiller()) {
                    ParameterFillerFactory.getBatchSetter(dbType, false, ps).fill(paramsList);
                } else {
                    new ParameterSetter.BatchSetter(false, ps).fill(paramsList);
                }
                ret = ps.executeBatch();
            } else {
                // Every ShardingResult corresponds to the row at the same position in paramsList,
                // and paramsIndex tracks that position. Pieces with equal SQL text share one
                // prepared statement through psMap, so rows routed to the same physical table form
                // one batch.
                int paramsIndex = 0;
                Map<String, PreparedStatement> psMap = new HashMap<>();

                Map<PreparedStatement, Integer> batchSeqMap = new HashMap<>();
                AtomicInteger batchSeq = new AtomicInteger();

                List<Statement> stmts = new ArrayList<>();
                // All pieces without parameters go into a single plain Statement batch, created
                // lazily on first use and bound to the row like any other statement.
                Statement noParameterStmt = null;

                // The result collector has one slot per row, and each slot adds up the counts of
                // every piece that row produced.
                final BatchUpdateResult bur;
                if (XDBConfig.paramUseOpenGaussFiller()) {
                    bur = new BatchUpdateResult(srs.length, dbType, true);
                } else {
                    bur = new BatchUpdateResult(srs.length, false);
                }
                for (ShardingResult sr : srs) {
                    SQLInfo[] sqlInfos = sr.getSQLInfos();
                    for (SQLInfo si : sqlInfos) {
                        Object[] aparams = si.getParams();
                        if (aparams == null || aparams.length == 0) {
                            XDBLog.logSharding(si, isForManager);
                            String noParameterSQL = markDialectSQL(si.getSql());
                            if (noParameterStmt == null) {
                                if (mc.isActionMetricEnabled()) {
                                    mc.collectSQL(noParameterSQL);
                                }
                                noParameterStmt = XDBStatement.get().
                                        createStatement(autoCloseSet,
                                                XDBConnection.get().requireConnection(autoCloseSet, isForManager, false, null),
                                                queryTimeoutSeconds);
                                stmts.add(noParameterStmt);
                            }
                            noParameterStmt.addBatch(noParameterSQL);
                            bur.bind(noParameterStmt, paramsIndex);
                        } else {
                            // computeIfAbsent cannot let a checked exception out, so SQLException
                            // is wrapped here and comes back out through the outer catch. When
                            // sharding output logging is on, each new statement gets a sequence
                            // number that links the logged SQL to its logged parameters.
                            PreparedStatement stmt = psMap.computeIfAbsent(si.getSql(), (key) -> {
                                try {
                                    PreparedStatement ps = XDBPrepareStatement.get().
                                        prepareStatement(autoCloseSet,
                                                    XDBConnection.get().requireConnection(autoCloseSet, isForManager, false, null),
                                                    key,
                                                    queryTimeoutSeconds,
                                                    mc);
                                    stmts.add(ps);
                                    if (XDBLog.enableShardingOutSQL) {
                                        batchSeqMap.put(ps, batchSeq.incrementAndGet());
                                        XDBLog.logSharding(si, isForManager, "#batch-" + batchSeq.get() + " sql");
                                    }
                                    return ps;
                                } catch (SQLException e) {
                                    throw ExceptionUtil.wrap(e);
                                }
                            });
                            // bind must run before addBatch for the same statement, because
                            // addBatch reads the first PItem that bind created.
                            bur.bind(stmt, paramsIndex);
                            bur.addBatch(si.isShardingSQL(),stmt, aparams);
                        }
                    }
                    paramsIndex++;
                }
                // Statements are executed in the order they were created. Each is closed in
                // finally even when an earlier one fails, and the first failure aborts the loop
                // and triggers rollback.
                for (Statement stmt : stmts) {
                    try {
                        try (StatTimeStamp spent = mc.collectExecuteSpent()) {
                            // Parameters are logged only for prepared statements, and only when
                            // sharding output logging with parameters is on, no-sharding SQL
                            // logging is off and info logging is enabled.
                            if (XDBLog.enableShardingOutSQL
                                && stmt != noParameterStmt
                                && XDBLog.logWithParameter
                                && !config.isEnableLogNoShardingSQL()
                                && log.isInfoEnabled()) {
                                List<Object[]> pList = bur.getParamsList(stmt);
                                log.info("#batch-" + batchSeqMap.get(stmt)
                                    + " parameters(" + pList.size() + "): "
                                    + ArrayUtil.toParameterString(pList.toArray()));
                            }
                            bur.addBatchResult(stmt, stmt.executeBatch());
                        }
                    } finally {
                        stmt.close();
                    }
                }
                ret = bur.genBatchResult();
            }
        } catch (Exception ex) {
            rollback = true;
            throw logAndConvertException(ex);
        } finally {
            close(autoCloseSet, rollback);
        }
        return ret;
    }
    
    /**
     * Runs parameterless SQL strings as one Statement batch on a single connection and returns one
     * update count per input string. The first SQL uses the current metrics collector and each
     * later SQL a sub-collector; the finally block restores the original collector.
     */
    @Override
    public int[] executeBatch(String... sqls) throws SQLException {
        List<Integer> shardingCount = new ArrayList<>(sqls.length);
        final AutoCloseSet autoCloseSet = new AutoCloseSet();
        int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
        boolean rollback = false;
        boolean executed = false;
        MetricsCollector mc, cur = MetricsCollector.getCurrent();
        try {
            try (Statement stmt = XDBStatement.get().
                    createStatement(autoCloseSet,
                            XDBConnection.get().requireConnection(autoCloseSet, isForManager(), false, null),
                            queryTimeoutSeconds)) {
                mc = null;
                for (String sql : sqls) {
                    if (mc == null) {
                        mc = cur;
                    } else {
                        mc = mc.subCollector();
                    }
                    sql = trans(sql);
                    ShardingResult sr = engine.sharding(sql, null);
                    SQLInfo[] sqlInfos = sr.getSQLInfos();
                    // SQLs that shard to nothing add no batch entry and a zero shardingCount entry.
                    if(sqlInfos.length == 0) {
                        shardingCount.add(0);
                        continue;
                    }
                    if (!executed) {
                        executed = true;
                    }
                    boolean collect = mc.isActionMetricEnabled();
                    SQLInfo first = sqlInfos[0];
                    // A single non-sharded piece adds the translated input SQL, after dialect
                    // marking, rather than the piece's own SQL.
                    if (sqlInfos.length == 1
                            && !first.isShardingSQL()) {
                        shardingCount.add(1);
                        XDBLog.logSharding(first, isForManager());
                        String nsql = markDialectSQL(sql);
                        if (collect) {
                            mc.collectSQL(nsql);
                        }
                        stmt.addBatch(nsql);
                        continue;
                    }
                    shardingCount.add(sqlInfos.length);
                    for (SQLInfo si : sqlInfos) {
                        XDBLog.logSharding(si, isForManager());
                        String siSQL;
                        Object[] params = si.getParams();
                        // A Statement batch carries only SQL text, so any parameters of a sharded
                        // piece are written into the SQL string by SQLUtil.toSQLString before it
                        // is added.
                        if (params != null && params.length != 0) {
                            siSQL = SQLUtil.toSQLString(si.getSql(), params);
                        } else {
                            siSQL = si.getSql();
                        }
                        siSQL = markDialectSQL(siSQL);
                        if (collect) {
                            mc.collectSQL(siSQL);
                        }
                        stmt.addBatch(siSQL);
                    }
                }
                // If every SQL sharded to nothing, no batch runs and an empty array is returned
                // instead of one entry per input.
                if (!executed) {
                    return new int[0];
                }
                try (StatTimeStamp spent = mc.collectExecuteSpent()) {
                    int[] uc = stmt.executeBatch();
                    // Counts are returned unchanged only when each input SQL produced exactly one
                    // batch entry. Otherwise they are folded back per input: with shardingCount
                    // [1, 0, 3] and counts [4, 2, 1, 1], the result is [4, 0, 4].
                    if (uc.length == sqls.length && !shardingCount.contains(0)) {
                        return uc;
                    }
                    int[] ret = new int[sqls.length];
                    int N = 0;
                    for (int i = 0; i < sqls.length; ++i) {
                        int count = shardingCount.get(i);
                        int c = 0;
                        for (int j = 0; j < count; ++j) {
                            c += uc[N++];
                        }
                        ret[i] = c;
                    }
                    return ret;
                }
            }
        } catch (Exception ex) {
            rollback = true;
            throw logAndConvertException(ex);
        } finally {
            close(autoCloseSet, rollback);
            MetricsCollector.setCurrent(cur);
        }
    }

    /**
     * Opens a manage context for the current thread: it is pushed onto the thread's stack and the
     * SQL feature of a new sub-collector is marked as manager SQL. Closing the context pops the
     * last entry and restores the collector that was current when it was opened, so it must be
     * closed on the thread that opened it.
     */
    @Override
    public XDBManageContext withManageContext() throws SQLException {
        final MetricsCollector mc = MetricsCollector.getCurrent();
        XDBManageContext ctx = new XDBManageContext() {
            @Override
            public void close(){
                manageContextListTH.get().removeLast();
                MetricsCollector.setCurrent(mc);
            }
        };
        LinkedList<XDBManageContext> ctxList = manageContextListTH.get();
        if(ctxList == null) {
            ctxList = new LinkedList<>();
            manageContextListTH.set(ctxList);
        }
        ctxList.add(ctx);
        mc.subCollector().sqlFeature().setManagerSQL(true);
        return ctx;
    }

    /**
     * True only when called from a thread created by ParallelExecutor, such as the workers running
     * sharded query pieces.
     */
    @Override
    public boolean atParallelThread() {
        return Thread.currentThread() instanceof ParallelExecutor.ParallelThread;
    }

    private final boolean isForManager(){
        LinkedList<XDBManageContext> ctxList = manageContextListTH.get();
        return ctxList != null && !ctxList.isEmpty();
    }
    
    private void close(AutoCloseSet autoCloseSet, boolean rollback) throws SQLException {
        autoCloseSet.close(rollback);
    }

    /**
     * Strips the no-sharding marker that trans may add. When KSQL is in use the SQL is returned as
     * is; otherwise it is converted by KSQL.dialect.
     */
    private String markDialectSQL(String sql) {
        sql = NoShardingHint.removeNoShardingSQL(sql);
        if(config.isUseKSQL()) {
            return sql;
        }
        return KSQL.dialect(sql);
    }

    @Override
    public boolean existTable(String tableName) throws SQLException {
        return XDBConfig.getTableManager().existTable(tableName);
    }

    @Override
    public String[] getExistShardingTables(String tableName) throws SQLException {
        return XDBConfig.getTableManager().getShardingTable(tableName);
    }

    /**
     * Translation applies only when KSQL is not in use and a transfer is configured. The SQL is
     * translated for the current connection's database type and wrapped by NoShardingHint, which
     * markDialectSQL later removes.
     */
    private String trans(String sql) throws SQLException {
        if (!config.isUseKSQL()) {
            KSQLTransfer sqlTransfer = config.getKSqlTransfer();
            if (sqlTransfer != null) {
                DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
                sql = NoShardingHint.genNoShardingSQL(sqlTransfer.trans(sql, dbType));
            }
        }
        return sql;
    }
    
    /**
     * Maps the counts from each executed batch statement back to the input rows of executeBatch.
     * For each statement it records which row every batch entry came from; after execution it adds
     * each entry's count into that row's slot. Only one of the two PItem families is used per
     * instance, selected by useOpenGaussBatch.
     */
    private static class BatchUpdateResult {
        /**
         * One batch entry of a statement: the input row it serves and its position in that
         * statement's batch. Only the first item of each statement's list holds the setter and the
         * rows added through addBatch.
         */
        static class PItem {
            int paramsIndex;
            int batchIndex;
            ParameterSetter.BatchSetter setter0;
            List<Object[]> parmasList0;
        }
        static class PItemUseOpenGaussFiller {
            int paramsIndex;
            int batchIndex;
            AbstractBatchFiller setter0;
            List<Object[]> parmasList0;
        }
        Map<Statement, Integer> batchIndexMap = new HashMap<>();
        /**
         * Written once per statement after its batch runs and read by genBatchResult.
         */
        Map<Statement, int[]> resultMap = new ConcurrentHashMap<>();
        Map<Statement, List<PItem>> piitemListMap = new HashMap<>();
        Map<Statement, List<PItemUseOpenGaussFiller>> pItemUseOpenGaussFillerListMap = new HashMap<>();
        final int[] ret;
        final boolean useOpenGaussBatch;
        DBType dbType;
        /**
         * Used when the OpenGauss filler is off, so dbType stays null and is not needed.
         */
        BatchUpdateResult(int count, boolean useOpenGaussBatch) {
            ret = new int[count];
            this.useOpenGaussBatch = useOpenGaussBatch;
        }
        BatchUpdateResult(int count, DBType dbType, boolean useOpenGaussBatch) {
            ret = new int[count];
            this.dbType = dbType;
            this.useOpenGaussBatch = useOpenGaussBatch;
        }
        /**
         * Batch positions count up per statement from zero. For example, if rows 0 and 2 go to
         * statement A and row 1 to B, A gets entries (row 0, position 0) and (row 2, position 1),
         * and B gets (row 1, position 0).
         */
        void bind(Statement stmt, int paramsIndex) {
            int batchIndex = batchIndexMap.computeIfAbsent(stmt, t-> 0).intValue();
            doBind(stmt, paramsIndex, batchIndex);
            batchIndex ++;
            batchIndexMap.put(stmt, batchIndex);
        }
        void doBind(Statement stmt, int paramsIndex, int batchIndex) {
            if (useOpenGaussBatch) {
                PItemUseOpenGaussFiller pitemUseOpenGauss = new PItemUseOpenGaussFiller();
                pitemUseOpenGauss.paramsIndex = paramsIndex;
                pitemUseOpenGauss.batchIndex = batchIndex;
                List<PItemUseOpenGaussFiller> piitemUseOpenGaussList = pItemUseOpenGaussFillerListMap.get(stmt);
                if (piitemUseOpenGaussList == null) {
                    piitemUseOpenGaussList = new ArrayList<>();
                    pItemUseOpenGaussFillerListMap.put(stmt, piitemUseOpenGaussList);
                }
                piitemUseOpenGaussList.add(pitemUseOpenGauss);
            } else {
                PItem pitem = new PItem();
                pitem.paramsIndex = paramsIndex;
                pitem.batchIndex = batchIndex;
                List<PItem> piitemList = piitemListMap.get(stmt);
                if (piitemList == null) {
                    piitemList = new ArrayList<>();
                    piitemListMap.put(stmt, piitemList);
                }
                piitemList.add(pitem);
            }
        }
        /**
         * One setter and one parameter list per statement are created on the first call and reused
         * afterwards. Each call adds one row to the statement's batch and keeps the parameters for
         * logging.
         */
        void addBatch(boolean isShardingSQL, PreparedStatement ps, Object[] params) throws SQLException {
            if (useOpenGaussBatch) {
                PItemUseOpenGaussFiller pitemUseOpenGauss = pItemUseOpenGaussFillerListMap.get(ps).get(0);
                if (pitemUseOpenGauss.setter0 == null) {
                    pitemUseOpenGauss.setter0 = ParameterFillerFactory.getBatchSetter(dbType, isShardingSQL, ps);
                    pitemUseOpenGauss.parmasList0 = new ArrayList<>(256);
                }
                pitemUseOpenGauss.setter0.fill(params);
                pitemUseOpenGauss.parmasList0.add(params);
            } else {
                PItem pitem = piitemListMap.get(ps).get(0);
                if(pitem.setter0 == null) {
                    pitem.setter0 = new ParameterSetter.BatchSetter(isShardingSQL, ps);
                    pitem.parmasList0 = new ArrayList<>(256);
                }
                pitem.setter0.fill(params);
                pitem.parmasList0.add(params);
            }
        }
        /**
         * Returns the rows added through addBatch for the statement; statements that never went
         * through addBatch, such as the shared parameterless statement, have no list here.
         */
        List<Object[]> getParamsList(Statement stmt) {
            return useOpenGaussBatch ? pItemUseOpenGaussFillerListMap.get(stmt).get(0).parmasList0 : piitemListMap.get(stmt).get(0).parmasList0;
        }
        void addBatchResult(Statement stmt, int[] ret) {
            resultMap.put(stmt, ret);
        }
        /**
         * Adds each statement's counts into the row slots. Continuing the bind example, if A
         * returns [1, 1] and B returns [3], the result is [1, 3, 1]; a row split over two
         * statements gets the sum of both counts. Statements with an empty result array add
         * nothing, and the order of entries in resultMap does not change the sums.
         */
        int[] genBatchResult(){
            Iterator<Map.Entry<Statement, int[]>> iterator = resultMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Statement, int[]> e = iterator.next();
                Statement stmt = e.getKey();
                int[] uc = resultMap.get(stmt);
                if (uc.length == 0) continue;
                if (useOpenGaussBatch) {
                    List<PItemUseOpenGaussFiller> piitemList = pItemUseOpenGaussFillerListMap.get(stmt);
                    for (PItemUseOpenGaussFiller itemUseOpenGauss : piitemList) {
                        ret[itemUseOpenGauss.paramsIndex] += uc[itemUseOpenGauss.batchIndex];
                    }
                } else {
                    List<PItem> piitemList = piitemListMap.get(stmt);
                    for(PItem item : piitemList){
                        ret[item.paramsIndex] += uc[item.batchIndex];
                    }
                }
            }
            return ret;
        }
    }

    @Override
    public QueryTimeout timeout(int seconds) {
        return QueryTimeoutImpl.timeout(seconds);
    }

    /**
     * Returns the converted exception rather than throwing it, so every caller writes throw and
     * the compiler sees the path end. The error is logged with its stack trace before conversion.
     */
    private SQLException logAndConvertException(Exception ex) {
        log.error("XDB execute error: " + ex.getMessage(), ex);
        return ExceptionUtil.as(SQLException.class, ex);
    }
}
