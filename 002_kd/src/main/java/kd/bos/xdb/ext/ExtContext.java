/*
 * Keeps per-thread state for running XDB calls: a thread-local current ExtContext with its route,
 * connection holder, database type and open statements. setupThread makes this context current on
 * the calling thread and opens an executor cache. The closer it returns closes that cache and
 * restores the previous context, so each setupThread call needs a matching close. When built with
 * a ParallelExecuteContext or an active PK temp table hint, the constructor wraps them so that
 * each worker thread's setup and clear also install this context and a per-thread hint. The static
 * helpers read the current thread's context and fall back to defaults when there is none.
 */
package kd.bos.xdb.ext;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public class ExtContext {
    /**
     * Holds the context current on each thread. It is changed only by setupThread and by the
     * closer it returns.
     */
    private static final ThreadLocal<ExtContext> th = ThreadLocals.create();

    public static ExtContext get() {
        return th.get();
    }

    public static ParallelExecuteContext getParallelExecuteContext() {
        ExtContext ctx = get();
        return ctx == null ? null : ctx.pec;
    }

    /**
     * The result is false when no context is current or the context has no parallel execute
     * context.
     */
    public static boolean useArchiveRoute() {
        ExtContext ctx = get();
        if (ctx == null || ctx.pec == null) {
            return false;
        }
        return ctx.pec.useArchiveRoute(ctx.dbRoute);
    }

    /**
     * With no current context or parallel execute context the answer is true; otherwise the
     * wrapped context decides for this route.
     */
    public static boolean writtenInTX(String querySQL) {
        ExtContext ctx = get();
        if (ctx == null || ctx.pec == null) {
            return true;
        }
        return ctx.pec.writtenInTX(ctx.dbRoute, querySQL);
    }

    /**
     * Copy-on-write, so iteration in closeStatements sees a snapshot even if other threads add
     * statements at the same time.
     */
    private List<Statement> statements = new CopyOnWriteArrayList<>();
    private final String dbRoute;
    private final ParallelConnectionHolder connectionHolder;
    private final DBType dbType;
    private ParallelExecuteContext pec;
    /**
     * Set to whatever context was current on the thread at the most recent setupThread call.
     */
    private ExtContext parent;

    static {
        // Runs once when the class loads, registering the connection provider before any instance
        // exists.
        ExtInit.init();
    }

    public ExtContext(String dbRoute, ParallelConnectionHolder connectionHolder, ParallelExecuteContext pec) {
        super();
        this.dbRoute = dbRoute;
        this.connectionHolder = connectionHolder;
        // The database type is read once from the holder, so connectionHolder must not be null.
        this.dbType = connectionHolder.getDBType();
        // The hint is read on the constructing thread and captured, because worker threads would
        // not see it otherwise.
        PKTempTableHint hint = PKTempTableHint.get();
        // When neither is present, pec stays null and the static helpers return their defaults.
        if (pec != null || hint != null) {
            this.pec = new ParallelExecuteContext() {
                // Per thread, as parallel workers run setup and clear on this one instance at once.
                private final ThreadLocal<ExtContextThreadCloser> closer = new ThreadLocal<>();
                private final ThreadLocal<PKTempTableHint> newHint = new ThreadLocal<>();

                @Override
                public void init() {
                    if (pec != null) {
                        pec.init();
                    }
                }

                @Override
                public void setup() {
                    if (pec != null) {
                        pec.setup();
                    }
                    this.closer.set(ExtContext.this.setupThread());
                    if (hint != null) {
                        // Each worker gets its own hint with the captured threshold; clear closes
                        // it on that same thread.
                        this.newHint.set(PKTempTableHint.threshold(hint.getThreshold()));
                    }
                }

                // Undoes setup in reverse order. It must only run after setup on the same thread,
                // because closer is assigned there.
                @Override
                public void clear() {
                    if (newHint.get() != null) {
                        newHint.get().close();
                        newHint.remove();
                    }
                    closer.get().close();
                    closer.remove();
                    if (pec != null) {
                        pec.clear();
                    }
                }

                @Override
                public boolean useArchiveRoute(String dbRoute) {
                    return pec == null ? false : pec.useArchiveRoute(dbRoute);
                }

                @Override
                public boolean writtenInTX(String dbRoute, String querySQL) {
                    return pec == null ? true : pec.writtenInTX(dbRoute, querySQL);
                }
            };
            this.pec.init();
        }
    }

    public ExtContextThreadCloser setupThread() {
        return setupThread(false);
    }

    /**
     * With reuse and an existing current cache, no cache is created or closed. Otherwise a new
     * executor cache is opened and closed by the returned closer. Each closer restores the context
     * that was current on its own thread when this was called.
     */
    public ExtContextThreadCloser setupThread(boolean reuse) {
        final ExtContext previous = th.get();
        parent = previous;
        th.set(this);
        Cache executorCache = null;
        // Example: with reuse true and a cache already current, executorCache stays null and close
        // only restores the previous context; with reuse false a new cache is always opened.
        if (!reuse || CacheContext.get().getCurrentCache() == null) {
            executorCache = CacheContext.get().createExecutorCache();
        }
        Cache cache = executorCache;
        return new ExtContextThreadCloser() {

            @Override
            public void close() {
                if (cache != null) {
                    cache.close();
                }
                th.set(previous);
            }
        };
    }

    public void closeStatements() {
        if (!statements.isEmpty()) {
            // Closing works on a copy, and close failures are ignored so every statement gets a
            // close attempt before the list is cleared.
            for (Statement stmt : new ArrayList<>(statements)) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
            statements.clear();
        }
    }

    /**
     * Statements build up here until closeStatements is called.
     */
    void addStatement(Statement statement) {
        statements.add(statement);
    }

    public String getDBRoute() {
        return dbRoute;
    }

    DBType getDBType() {
        return dbType;
    }

    ParallelConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

}
