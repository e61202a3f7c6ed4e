/*
 * Splits one parsed statement into one statement per target shard table, based on the conditions a
 * subclass returns from collectConditionExprs. mapParamsGroup visits those conditions, binds each
 * condition field to its positional parameter value, and works out whether the whole condition is
 * always true, always false or undecided. sharding passes that ParamsGroup to the strategy, which
 * picks ShardingGroupTable targets. genSQL then renders the SQL for each target by briefly
 * rewriting the shared AST and restoring it afterwards. genShardingSQL parses every rendered SQL
 * again into a new instance of the same subclass, and optimize reuses the parameter mapping to
 * find conditions that can be merged into IN lists.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.ParamsGroup.ParameterKey;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.sql.visitor.ExplanSQLVariantVisitor;
import kd.bos.xdb.sharding.sql.visitor.ResolvePropertyOwnerVisitor;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public abstract class ConditionShardingSQL extends ShardingSQL
{
    /**
     * 参数化查询时从几个位置开始是实际参数
     * 查询参数包含两段，一段是UPDATE .. SET的SET部分 或者 INSERT INTO
     * 第二段是后面的用于分片的参数
     */
    private int paramsFromPos;
    /**
     * Key/value holder that returns a ParamsGroup together with the ConditionInfo list it was
     * built from; only code in this package can construct one.
     */
    public static class Pair<K, V> {

        private K key;
        private V value;

        public K getKey() { return key; }

        public V getValue() { return value; }

        Pair(K key, V value) {
            this.key = key;
            this.value = value;
        }

    }

    /** 已经expand的sql stmt */
    private List<SQLStatement> expandedStmts = new ArrayList<>();

    /**
     * Subclasses need a public constructor with exactly this signature, because genShardingSQL
     * creates each sharded copy through it by reflection.
     */
    public ConditionShardingSQL(StatementInfo stmtInfo)
    {
        super(stmtInfo);
    }

    /**
     * SQL优化:
     * 1、只有always_none类型的sql才会进行该类型的优化分析
     * 2、基于目前的所有条件，分析哪些条件可以通过合并IN进行优化简化
     */
    public void optimize() {
        ConditionExprList ce = collectConditionExprs();
        Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);
        List<ConditionInfo> allCI = pair.getValue();
        ParamsGroup pg = pair.getKey();

        List<TableInfo> tableInfos = stmtInfo.getTableInfos();
        // Nothing happens unless the condition as a whole is neither always true nor always false
        // (always_none).
        if (pg.getAlwaysValue() == AlwaysValue.always_none) {
            // Each key is a list of parameters that some expression cannot hold without; only
            // lists with at least two members become IN-merge candidates, and a later expression
            // yielding an equal list replaces the earlier entry.
            Map<List<ParameterKey>, SQLExpr> tobeMergeMap = new HashMap<>(8);
            // Unlike the tester in sharding, this one checks the given fields against every table
            // of the statement, not only one sharding source.
            EffectiveParametersTester tester = (String... fields) -> {
                for (TableInfo tableInfo : tableInfos) {
                    for (SQLExpr expr : ce.getExprList()) {
                        EffectiveConditionTester cet = new EffectiveConditionTester(expr);
                        List<ParameterKey> effectiveParameters = cet.testEffectiveParameters(pg, tableInfo, fields);
                        if(effectiveParameters.size() > 1) //在上述至少有2个有效参数才有进行优化的必要
                            tobeMergeMap.put(effectiveParameters, expr);
                    }
                }
            };
            pg.setEffectiveParametersTester(tester);

            // Each distinct field is tested once, compared in lower case; e.g. conditions on FID,
            // fid and FNAME give two calls, with "fid" and "fname".
            Set<String> fieldSet = new HashSet<>(8);
            for (ConditionInfo ci : allCI) {
                String field = ci.getField().toLowerCase();
                if (fieldSet.add(field))
                    tester.testEffectiveParameters(field);
            }

            // Each candidate list drives its own ConditionOptimize pass over the same allCI list,
            // in HashMap iteration order.
            for(Map.Entry<List<ParameterKey>, SQLExpr> entries : tobeMergeMap.entrySet()) {
                List<ParameterKey> pks = entries.getKey(); // 参与合并的key
                ConditionOptimize co = new ConditionOptimize(this.stmtInfo, pks, allCI);
                co.optimizeMergeIn();
            }
        }
    }

    /**
     * Builds the parameter mapping alone, with the same first two steps as sharding and optimize.
     */
    public Pair<ParamsGroup, List<ConditionInfo>> paramsGroup() {
        ConditionExprList ce = collectConditionExprs();
        return mapParamsGroup(ce);
    }

    public boolean isSupportOptimize(){
        return true;
    }

    /**
     * Maps parameters, installs a tester on the ParamsGroup when the condition is undecided, asks
     * the strategy for target groups, records performance warnings, and renders one statement per
     * group.
     */
    @Override
    public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy)
    {
        ConditionExprList ce = collectConditionExprs(); // 提取where后的查询条件
        Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce); // allCI是为生成SQL做准备的
        List<ConditionInfo> allCI = pair.getValue();
        ParamsGroup pg = pair.getKey();
        if (pg.getAlwaysValue() == AlwaysValue.always_none) { // 注意SQL的优化分析仅针对always_none的SQL
            // Each call first clears shardingEffective on every key and then sets it only for keys
            // that some expression cannot hold without, measured against shardingSourceTable, so
            // the flags reflect only the latest call.
            EffectiveParametersTester tester = shardingFields -> {
                for (ParameterKey key : pg.keys())
                    key.setShardingEffective(false);
                for (SQLExpr expr : ce.getExprList()) {
                    EffectiveConditionTester cet = new EffectiveConditionTester(expr);
                    List<ParameterKey> effectiveParameters = cet.testEffectiveParameters(pg, shardingSourceTable, shardingFields);
                    for (ParameterKey pk : effectiveParameters)
                        pk.setShardingEffective(true);
                }
            };
            pg.setEffectiveParametersTester(tester);
        }

        //根据参数(conditionInfo)确定实际分片目标对象(shardingGroup记录了目标转换后的一些信息，如是否有condition、真正sharding table等)
        ShardingGroupTable[] groups = strategy.shardingGroups(pg, isFullShardingValueRequired());
        MetricsCollector mc = MetricsCollector.getCurrent();
        if(mc.isPerformanceMetricEnabled()) {
            PerformanceMetric pm = mc.performanceMetric();
            // The call-stack warning is logged only when neither a full sharding condition, a
            // hint, a primary key nor an index applies; the tag and metric flag tell a partial
            // sharding condition apart from none at all.
            if(!(pm.isFullShardingCondition()||pm.isUseHint()||pm.isUsePK()||pm.isUseIndex())){
                ShardingConfig config = strategy.getConfig();
                String tag = pm.isPartShardingCondition() ? "WithoutFullShardingCondition " :"WithoutShardingCondition ";
                pm.logCallStack(tag + config.getName() + '@' + strategy.getClass().getSimpleName() + ": " + config.getTable() + Arrays.asList(config.getShardingFields())
                        + "\n\tSQL:\n\t" + stmtInfo.toString().replaceAll("\n", "\n\t"));
                pm.setMetricFlag(pm.isPartShardingCondition() ? MetricFlagEnum.withoutFullShardingCondition : MetricFlagEnum.withoutShardingCondition);
            }
            // A separate warning fires when there are more target tables than the configured alarm
            // count; it lists each table's suffix and uses the last group's table name as the base
            // name.
            if(groups.length > XpmConfig.getAlarmShardingTableCount()) {
                List<String> shardingTables = new ArrayList<>(groups.length);
                TableName tn = null;
                for(ShardingGroupTable group : groups) {
                    tn = TableName.of(group.getShardingTable());
                    shardingTables.add(tn.getSuffix());
                }
                pm.logCallStack("TooManyShardingTables(" + groups.length + '>' + XpmConfig.getAlarmShardingTableCount() + "): " + (tn==null ? "" : tn.getOriginalName()) + '$' + shardingTables
                        + "\n\tSQL:\n\t" + stmtInfo.toString().replaceAll("\n", "\n\t"));
                pm.setMetricFlag(MetricFlagEnum.tooManyShardingTables);
            }
        }

        // The subclass hook runs after the metrics, so groups it adds are not counted by the
        // alarm.
        groups = appendGroups(groups);
        return sharding(shardingSourceTable, allCI, groups);

    }

    /**
     * Renders and re-parses one statement per group, keeping the order of the groups; an empty
     * array gives an empty result.
     */
    public ShardingSQL[] sharding(TableInfo shardingSourceTable, List<ConditionInfo> allCI, ShardingGroupTable[] groups)
    {
        List<ShardingSQL> ret = new ArrayList<ShardingSQL>(16);

        for (ShardingGroupTable group : groups)
        {
            SQLInfo shardedSQLInfo = genSQL(group, allCI, shardingSourceTable);
            ShardingSQL shardingSQL = genShardingSQL(shardedSQLInfo, group.getShardingTable());
            ret.add(shardingSQL);
        }

        return ret.toArray(new ShardingSQL[ret.size()]);
    }

    /**
     * Hook for subclasses to add or change target groups; the base version returns the array
     * unchanged.
     */
    protected ShardingGroupTable[] appendGroups(ShardingGroupTable[] groups)
    {
        return groups;
    }

    /**
     * The rendered SQL is parsed again and the group's hint context is copied over. The copy keeps
     * every sharding table of this statement plus the new target, and any failure is wrapped in
     * one localized error carrying the cause's message.
     */
    protected final ConditionShardingSQL genShardingSQL(SQLInfo shardedSQLInfo,
            String shardingTable)
    {
        StatementInfo shardedStmt = SQLParser.parse(shardedSQLInfo.isShardingSQL(),
                shardedSQLInfo.getSql(), shardedSQLInfo.getParams());
        shardedStmt.getSQLInfo().setShardingHintContext(
                shardedSQLInfo.getShardingHintContext());
        try
        {
            ConditionShardingSQL shardingSQL = (ConditionShardingSQL) getClass()
                    .getConstructor(StatementInfo.class)
                    .newInstance(shardedStmt);
            shardingSQL.addShardingTables(getShardingTables());
            shardingSQL.addShardingTable(shardingTable);

            return shardingSQL;
        } catch (Exception e)
        {
            throw ExceptionUtil
                    .wrap(BosRes.get("bos-xdb", "ConditionShardingSQL_0",
                            "生成分片语句错误:{0} ", e.getMessage()), e);
        }
    }

    /**
     * Each expression gets a fresh ConditionVisitor whose position counter continues from the
     * previous one, so positions run across all expressions; invalidIndex keeps only the last
     * expression's value.
     */
    protected Pair<ParamsGroup, List<ConditionInfo>> mapParamsGroup(ConditionExprList ce) {
        ParamsGroup group = new ParamsGroup(stmtInfo.getStatementType(), stmtInfo.getSQLInfo()); //将参数化的SQL语句中的参数&字段进行映射
        List<ConditionInfo> allCI = new ArrayList<ConditionInfo>();
        int invalidIndex = 0;
        int posIndex = 0; //posIndex自循环增长的
        ConditionVisitor cv;
        List<ConditionInfo> cis;
        for (SQLExpr exp : ce.getExprList()) {
            cv = new ConditionVisitor();
            cv.setPosIndex(posIndex);
            exp.accept(cv);
            cis = cv.getConditionInfos();
            allCI.addAll(cis);
            invalidIndex = cv.getInvalidIndex();
            posIndex = cv.getPosIndex();
        }
        if (!allCI.isEmpty()) {
            Object[] params = getSQLInfo().getParams();
            // When parameters outnumber invalid ones plus conditions, the condition parameters are
            // the last ones: e.g. 5 params and 2 conditions give paramsFromPos 3, so a condition
            // at posIndex 1 reads params[4]. Otherwise the field keeps its earlier value, which is
            // 0 on a new object.
            if (params.length > (invalidIndex + allCI.size()))
                this.paramsFromPos = params.length - allCI.size();

            for (ConditionInfo ci : allCI) {
                String field = ci.getField();
                FilterType filterType = ci.getFilterType();
                SQLObject owner = ci.getOwner();
                group.add(field, this.paramsFromPos, params[this.paramsFromPos + ci.getPosIndex()],
                        this.paramsFromPos + ci.getPosIndex(), filterType, ci.getSQLExpr(), owner);
            }
        }

        // Variable references in the condition are answered from the group's bound parameter
        // values, and this runs even when no condition was found.
        group.setAlwaysValue(AlwaysValue.of(ce, group.asVarRefValueProvider())); //由group提供变量的值
        return new Pair<>(group, allCI);
    }

    /**
     * Works on the one shared AST. It swaps in the group's target table, resolves property owners
     * again, lets the subclass replace further parts, and renders the SQL with the original
     * parameters.
     */
    protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI,
            TableInfo shardingTable)
    {
        SQLInfo sqlInfo = stmtInfo.getSQLInfo();
        SQLStatement stmt = stmtInfo.getSQLStatement();
        Object[] params = sqlInfo.getParams();
        ShardingUnreplace unreplace = null;
        SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
        try
        {
            shardingTable.getSQLTableSource().setExpr(
                    SQLUtil.wrapSQLTableName(group.getShardingTable()));
            resolveSQLPropertyExprOwner(stmt);
            unreplace = replaceWhenGenSQL(stmt, shardingTable.getSQLTableSource());
            SQLInfo ret = new SQLInfo(stmt.toString(), params, true);
            ret.setShardingHintContext(group.getShardingHintContext());
            return ret;
        } finally
        {
            // 还原被替换前的SQL结构
            if (unreplace != null)
                unreplace.unreplace();
            // Restoring inside finally leaves the AST intact for the next group even if rendering
            // throws; the table is put back after the subclass undo, and owners are resolved again
            // so they match the restored nodes.
            shardingTable.getSQLTableSource().setExpr(originTableExpr);
            resolveSQLPropertyExprOwner(stmt);
        }
    }

    /**
     * A statement already in expandedStmts is skipped, so a second call for it does nothing, even
     * with other params.
     */
    protected void expandSQLVariant(SQLStatement stmt, Object[] params)
    {
        if (expandedStmts.contains(stmt))
            return;

        expandedStmts.add(stmt);
        new ExplanSQLVariantVisitor(params).expand(stmt);
    }

    /**
     * Hook that lets a subclass change the AST just for rendering and return how to undo it; null
     * means there is nothing to undo.
     */
    protected ShardingUnreplace replaceWhenGenSQL(SQLStatement stmt,
            SQLExprTableSource shardingTableExpr)
    {
        return null;
    }

    protected void resolveSQLPropertyExprOwner(SQLStatement stmt)
    {
        stmt.accept(new ResolvePropertyOwnerVisitor());
    }

    /**
     * Expands variants, then renders the statement unsharded, keeping the original parameters and
     * sharding flag.
     */
    public SQLInfo genNoShardingSQL()
    {
        // 不需要进行分表处理
        SQLInfo sqlInfo = stmtInfo.getSQLInfo();
        SQLStatement stmt = stmtInfo.getSQLStatement();
        Object[] params = sqlInfo.getParams();
        expandSQLVariant(stmt, params);

        String sql = stmt.toString();

        return new SQLInfo(sql, params, sqlInfo.isShardingSQL());
    }

    /**
     * 分片SQL查询时必须包含分片字段
     */
    protected abstract boolean isFullShardingValueRequired();

    /**
     * 收集用于分片的条件表达式
     */
    protected abstract ConditionExprList collectConditionExprs();
}
