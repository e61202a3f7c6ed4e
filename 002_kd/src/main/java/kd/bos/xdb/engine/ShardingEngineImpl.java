/*
 * Both entry points, sharding and batchSharding, first pass through extractShardingHead and
 * parseShardingStatement, which return null for anything that is to run unsharded. They then set
 * the head's hint on the thread for the whole call and close it afterwards. doSharding resolves
 * the statement inside a ShardingContext, and the statement-specific shardings find that same
 * context again when they call back into sharding(StatementInfo, boolean). The config provider and
 * the SQL cache factory are shared by all threads and change only through setup. Per-statement
 * state lives in the thread's hint, sharding and batch contexts.
 */
package kd.bos.xdb.engine;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.engine.spec.SelfSharding;
import kd.bos.xdb.engine.spec.SelfShardingSQL;
import kd.bos.xdb.engine.spec.SpecUtil;
import kd.bos.xdb.hint.ExtractHeadCommentAndTrim;
import kd.bos.xdb.hint.HintConst;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.indexpk.BatchInsertIndexPKAction;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.dml.DeleteShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ExtractParameterPosition;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.TableVisitor;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Ternary;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * The sharding engine. A statement is sharded when xdb is enabled, it carries no no-sharding or
 * dialect hint, and it reads or writes a table with an enabled sharding config; otherwise it runs
 * as given. Sharding goes: head comments and sharding hint, parse (the per-SQL cache remembers
 * statements without sharded tables), extraction of IN-list parameters, object resolution, then
 * either a statement-specific sharding (union, outer join, exists, IN subquery) or the table by
 * table sharding of the statement: unsharded tables first, then main tables, then children, each
 * sharded table splitting every SQL generated so far. Tables of one group in one SQL go to the
 * same sharding index.
 */
public class ShardingEngineImpl implements ShardingEngine, StatementShardingEngine {

    /**
     * Volatile so that a setup on one thread is seen by the sharding threads; both fields are null
     * until the first setup.
     */
    private volatile ShardingSQLCacheFactory ssf;
    private volatile ShardingConfigProvider scp;

    /**
     * A null argument keeps what an earlier setup gave.
     */
    void setup(ShardingSQLCacheFactory ssf, ShardingConfigProvider scp) {
        if (ssf != null) {
            this.ssf = ssf;
        }
        if (scp != null) {
            this.scp = scp;
        }
    }

    @Override
    public ShardingConfigProvider getShardingConfigProvider() {
        return scp;
    }

    /**
     * Null when no cache factory has been set up; parseShardingStatement then parses every SQL
     * afresh.
     */
    public ShardingSQLCache getShardingSQLCache() {
        ShardingSQLCacheFactory f = ssf;
        return f == null ? null : f.getShardingSQLCache();
    }

    @Override
    public ShardingResult sharding(String sql, Object[] params) {
        ExtractHeadCommentAndTrim head = extractShardingHead(sql);
        SQLStatement stmt = head == null ? null : parseShardingStatement(head.getSql());
        if (stmt == null) {
            // Falls back to the raw SQL, head comments included, and to the caller's parameters,
            // not to the extracted SQL.
            return ShardingResult.noShardingResult(new SQLInfo[]{new SQLInfo(sql, params, false)});
        }
        ShardingHintContext hint = head.getShardingHintContext();
        if (hint != null) {
            // Makes the hint visible through ShardingHintContext.get() to doSharding and
            // everything it calls; the finally block closes it even when sharding throws.
            hint.set();
        }
        try {
            ShardingResult ret = doSharding(stmt, head.getSql(), params);
            // For an insert, commits any index-PK insert action left behind by sharding before the
            // result goes back.
            if (ret.getStatementInfo() != null && ret.getStatementInfo().getStatementType() == StatementType.insert) {
                BatchInsertIndexPKAction.commitActionIfPresent();
            }
            return ret;
        } finally {
            if (hint != null) {
                hint.close();
            }
        }
    }

    /**
     * Null when the SQL is not sharded. With a batch-sharding hint every row shares the SQL of the
     * first row.
     */
    @Override
    public ShardingResult[] batchSharding(String sql, List<Object[]> paramsList) {
        ExtractHeadCommentAndTrim head = extractShardingHead(sql);
        SQLStatement stmt = head == null ? null : parseShardingStatement(head.getSql());
        if (stmt == null) {
            return null;
        }
        ShardingHintContext headHint = head.getShardingHintContext();
        if (headHint != null) {
            headHint.set();
        }
        // The batch context is closed when the try block ends, before the finally block closes the
        // head hint.
        try (BatchShardingContext bctx = BatchShardingContext.create()) {
            // Read from the thread rather than from headHint, so a hint the caller set earlier
            // also turns on sharing when the SQL has no head hint.
            ShardingHintContext hint = ShardingHintContext.get();
            boolean share = hint != null && hint.isBatchShardingEnabled();
            int n = paramsList.size();
            ShardingResult[] ret = new ShardingResult[n];
            for (int i = 0; i < n; i++) {
                // For example, with three rows and batch sharing on, row 0 runs doSharding and
                // rows 1 and 2 reuse its SQLs with their own parameters; without sharing, every
                // row is sharded on its own.
                if (i > 0 && share) {
                    ret[i] = ret[0].shareShardingResult(paramsList.get(i));
                } else {
                    // Row 0 uses the statement already parsed; later rows parse the head SQL
                    // again, so no two rows shard one statement tree.
                    ret[i] = doSharding(i == 0 ? stmt : SQLParser.parse1_stmt(head.getSql()), head.getSql(), paramsList.get(i));
                }
            }
            // Runs once after all rows, whatever the statement type, even when the list was empty
            // and no row was sharded.
            BatchInsertIndexPKAction.commitActionIfPresent();
            return ret;
        } finally {
            if (headHint != null) {
                headHint.close();
            }
        }
    }

    /**
     * Null when xdb is off, nothing is configured, or the SQL carries a no-sharding or dialect hint.
     */
    private ExtractHeadCommentAndTrim extractShardingHead(String sql) {
        ShardingConfigProvider p = scp;
        // The checks on the raw SQL come first, so the head is extracted only when sharding is
        // possible at all.
        if (sql == null || p == null || !XDBConfig.isXDBEnabled() || !p.hasEnabledShardingConfig()
                || NoShardingHint.isNoShardingSQL(sql)) {
            return null;
        }
        ExtractHeadCommentAndTrim head = new ExtractHeadCommentAndTrim(MetricsCollector.getCurrent());
        head.extract(sql);
        String headSql = head.getSql();
        // The second check catches a no-sharding marker that sat in the extracted head comment:
        // the raw SQL still contains it, but the trimmed SQL does not.
        if (NoShardingHint.isNoShardingSQL(headSql)
                || (sql.contains(HintConst.XDB_NO_SHARDING) && !headSql.contains(HintConst.XDB_NO_SHARDING))) {
            return null;
        }
        return head;
    }

    /**
     * The parsed statement, or null when it has no table with an enabled sharding config.
     */
    private SQLStatement parseShardingStatement(String sql) {
        ShardingSQLCache cache = getShardingSQLCache();
        if (cache != null) {
            SQLStatement cached = cache.get(sql);
            if (cached != null) {
                // A cached statement is cloned rather than handed out, so the cached tree never
                // reaches a caller; when cloning gives null, the SQL is parsed again and cached
                // anew.
                if (cache.isNonSharding(cached)) {
                    return null;
                }
                SQLStatement clone = ShardingSQLCache.tryClone(cached);
                if (clone != null) {
                    return clone;
                }
            }
        }
        SQLStatement stmt = SQLParser.parse1_stmt(sql);
        if (!hasShardingTable(stmt)) {
            if (cache != null) {
                // Recording the miss lets the next call with the same SQL return null without
                // parsing.
                cache.addNonSharding(sql);
            }
            return null;
        }
        if (cache != null) {
            cache.addSharding(sql, stmt);
        }
        return stmt;
    }

    private boolean hasShardingTable(SQLStatement stmt) {
        TableVisitor tv = TableVisitor.create();
        stmt.accept(tv);
        for (SQLExprTableSource ts : tv.getTableSources()) {
            String name = ts.getTableName();
            if (name != null) {
                // Configs are looked up by the lower-cased name; table sources without a name are
                // skipped.
                ShardingConfig config = scp.getConfig(name.toLowerCase());
                if (config != null && config.isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    private ShardingResult doSharding(SQLStatement stmt, String sql, Object[] params) {
        Ternary<SQLStatement, SQLInfo, Boolean> extracted = SQLParser.parse2_extractParameter(
                new ExtractParameterPosition(), stmt, sql, params == null ? new Object[0] : params);
        StatementInfo stmtInfo = SQLParser.parse3_resolveObject(extracted.getFirst(), extracted.getSecond());
        // Carries the thread's current hint into the SQLInfo, so the statement keeps it after this
        // call.
        stmtInfo.getSQLInfo().setShardingHintContext(ShardingHintContext.get());
        StatementType type = stmtInfo.getStatementType();
        MetricsCollector mc = MetricsCollector.getCurrent();
        mc.sqlFeature().setStatementType(type);
        mc.sqlFeature().setSharding(true);
        mc.sqlFeature().setSql(sql);
        // The context is closed when doSharding returns, including the early returns from the
        // self-sharding and statement-specific paths.
        try (ShardingContext ctx = ShardingContext.create()) {
            ctx.setStatementType(type);
            SelectFeature sf = null;
            if (type == StatementType.select) {
                sf = new MergeFeatureVisitor((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelectFeature();
            }
            ShardingSQL root = stmtInfo.shardingSQL();
            // A statement that shards itself takes precedence over the statement-specific rules,
            // which in turn take precedence over table-by-table sharding.
            if (root instanceof SelfShardingSQL && ((SelfShardingSQL) root).isSelfSharding()) {
                return ((SelfSharding) root).sharding(this, ctx);
            }
            Optional<SelfSharding> spec = SpecUtil.specSharding(stmtInfo, scp, sf);
            if (spec.isPresent()) {
                return spec.get().sharding(this, ctx);
            }
            ShardingSQL[] sss = sharding(stmtInfo, root, false);
            SQLInfo[] sis = new SQLInfo[sss.length];
            for (int i = 0; i < sss.length; i++) {
                sis[i] = FinalShardingSQL.finallyShardingSQL(sss[i]);
            }
            if (mc.isPerformanceMetricEnabled()) {
                // The count is the number of final SQLs this statement fanned out to.
                mc.performanceMetric().setShardingSQLCount(sis.length);
            }
            return ShardingResult.shardingResult(sis, stmtInfo, sf);
        }
    }

    @Override
    public ShardingSQL[] sharding(StatementInfo stmtInfo, boolean onlyGenSQL) {
        // Creates a context only when the thread has none, so a call made from inside doSharding
        // keeps the outer context and its hint tables.
        if (ShardingContext.get() == null) {
            try (ShardingContext ctx = ShardingContext.create()) {
                ctx.setStatementType(stmtInfo.getStatementType());
                return sharding(stmtInfo, stmtInfo.shardingSQL(), onlyGenSQL);
            }
        }
        return sharding(stmtInfo, stmtInfo.shardingSQL(), onlyGenSQL);
    }

    /**
     * Each sharded table splits every SQL generated so far; the sharded SQLs keep the table order
     * of the statement, so a table is found again by its position. A delete on a main table with
     * index PK is preceded by the delete of its index PK rows, unless only the SQL is wanted.
     */
    private ShardingSQL[] sharding(StatementInfo stmtInfo, ShardingSQL root, boolean onlyGenSQL) {
        ShardingContext ctx = ShardingContext.get();
        // A copy is sorted, so the statement's own table list keeps its order.
        List<TableInfo> tis = new ArrayList<>(stmtInfo.getTableInfos());
        ChildrenStrategy.sortTable(tis, scp);
        List<ShardingSQL> cur = new ArrayList<>(1);
        cur.add(root);
        for (TableInfo ti : tis) {
            ShardingConfig config = scp.getConfig(ti.getName());
            if (config == null || !config.isEnabled()) {
                continue;
            }
            ShardingStrategy strategy = config.getShardingStrategy();
            // For example, with one root and two sharded tables, the first table splits the root
            // into 3 SQLs and the second splits each of those into 2, leaving 6.
            List<ShardingSQL> next = new ArrayList<>(cur.size() * 4);
            for (ShardingSQL ss : cur) {
                if (!ss.canSharding()) {
                    // A piece that can no longer be sharded is carried into the next round
                    // unchanged.
                    next.add(ss);
                    continue;
                }
                // Only the root holds ti itself; a generated piece has its own StatementInfo, in
                // which the same table is found by its posIndex.
                TableInfo target = ss == root ? ti : ss.getStatementInfo().getTableInfos().get(ti.getPosIndex());
                String groupTable = sameGroupShardingTable(ss, config);
                if (groupTable != null) {
                    // Pins this table's strategy to the group table already chosen in this piece,
                    // so that both tables land on one sharding index.
                    ctx.setHintShardingTables(strategy, new String[]{groupTable});
                }
                try {
                    ShardingSQL[] parts = ss.sharding(target, strategy);
                    for (ShardingSQL part : parts) {
                        if (!onlyGenSQL && part instanceof DeleteShardingSQL && config instanceof MainTableConfig
                                && ((AbstractShardingStrategy) strategy).isIndexPK()) {
                            // The index-PK delete is added ahead of the delete it belongs to.
                            next.add(((DeleteShardingSQL) part).genDeleteShardingIndexPK(target, strategy));
                        }
                        next.add(part);
                    }
                } finally {
                    if (groupTable != null) {
                        // Cleared after each piece so the pin does not carry over to the next
                        // piece or the next table.
                        ctx.setHintShardingTables(strategy, null);
                    }
                }
            }
            cur = next;
        }
        return cur.toArray(new ShardingSQL[cur.size()]);
    }

    /**
     * The sharding table already chosen in this SQL for another table of the same group.
     */
    private String sameGroupShardingTable(ShardingSQL ss, ShardingConfig config) {
        ShardingConfig main = config;
        while (main instanceof ChildrenTableConfig) {
            // Children are walked up to their main config, because the group list lives on the
            // main table.
            main = ((ChildrenTableConfig) main).getParent();
        }
        if (!(main instanceof MainTableConfig)) {
            return null;
        }
        for (String t : ss.getShardingTables()) {
            TableName tn = TableName.of(t);
            // Only suffixed names count, and never this table's own name. For example, in group
            // {t1, t2}, once t1 is placed on a physical table in this piece, sharding t2 returns
            // that table's name.
            if (!tn.isSuffixEmpty() && !tn.getOriginalName().equals(config.getTable())
                    && ((MainTableConfig) main).getGroupTables().contains(tn.getOriginalName())) {
                return t;
            }
        }
        return null;
    }
}
