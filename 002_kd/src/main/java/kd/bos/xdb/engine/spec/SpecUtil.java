/*
 * Decides whether a select statement needs a sharding strategy that handles the whole statement
 * itself, and returns that strategy. specSharding runs the outer-join and EXISTS checks first and
 * returns a ShardingJoin when either one finds a configured table. Only when both fail does it
 * test for a single sharded table inside a plain IN subquery, and then it returns a
 * SimpleInSubQuery. Every check looks tables up through the given ShardingConfigProvider, and the
 * recursive helpers walk the left or right spine of nested joins. Non-select statements, and
 * statements that match no check, get an empty Optional.
 */
package kd.bos.xdb.engine.spec;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.xdb.engine.spec.join.ShardingJoin;
import kd.bos.xdb.engine.spec.subquery.SimpleInSubQuery;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

/**
 * Spec utils.
 *
 */
public class SpecUtil {

    public static Optional<SelfSharding> specSharding(final StatementInfo stmtInfo, final ShardingConfigProvider scp, final SelectFeature sf) {
        StatementType statementType = stmtInfo.getStatementType();
        switch (statementType) {
            case select:
                // The join and EXISTS test comes before the IN test, so a statement that qualifies
                // for both is handled by ShardingJoin.
                if (withJoinXdbExcludeInner(stmtInfo, scp) || withExistsXdb(stmtInfo, scp)) {
                    return Optional.of(new ShardingJoin(stmtInfo, scp));
                }
                if (simpleInSubQuery(stmtInfo, scp)) {
                    // The caller's feature set is passed on here; the one computed inside
                    // simpleInSubQuery describes only the subquery and is discarded.
                    return Optional.of(new SimpleInSubQuery(stmtInfo, scp, sf));
                }
                break;
        }
        return Optional.empty();
    }

    /**
     * Returns true when the optional side of some left or right outer join holds a configured
     * table. The exception is when all configured tables involved belong to one main-table family
     * and no config appears twice. Inner joins and other join types are never inspected.
     */
    private static boolean withJoinXdbExcludeInner(final StatementInfo stmtInfo, final ShardingConfigProvider scp) {
        boolean isWithJoin = false, joinSameConfig = false;
        List<ShardingConfig> configs = new ArrayList<>(10);
        Set<String> mainConfigs = new HashSet<>(10);
        List<SQLJoinTableSource> joinTableSources = new ArrayList<>(10);
        // Reassigned for each outer join that has a root table, so after the loop it holds the
        // config of the last such root, or null if that root is not configured.
        ShardingConfig headTableConfig = null;
        for (SQLJoinTableSource joinTableInfo : stmtInfo.getJoinTableInfos()) {
            joinTableSources.add(joinTableInfo);

            SQLExprTableSource tableSource = null;
            // For a left join the preserved side is the left spine, and the table at its bottom
            // becomes the head. Joins nested on that spine are queued so the next loop checks
            // their optional sides too.
            if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN.name)) {
                tableSource = getLeftJoinRootTableSource(joinTableInfo);
                //向上获取左子join中的右边表
                collectLeftJoinTableSource(joinTableInfo, joinTableSources);
            } else if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN.name)) {
                tableSource = getRightJoinRootTableSource(joinTableInfo);
                //向上获取右子join中的左边表
                collectRightJoinTableSource(joinTableInfo, joinTableSources);
            }
            if (null != tableSource) {
                headTableConfig = scp.getConfig(tableSource.getTableName());
                if (headTableConfig != null) {
                    configs.add(headTableConfig);
                }
            }
        }
        // Nested joins collected above that are not outer joins yield no table source here and are
        // skipped.
        for (SQLJoinTableSource joinTableInfo : joinTableSources) {
            SQLTableSource tableSource = null;
            if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN.name)) {
                // The optional side is the right of a left join or the left of a right join; the
                // visitor reaches every table under it, including tables in deeper joins.
                tableSource = joinTableInfo.getRight();
            } else if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN.name)) {
                tableSource = joinTableInfo.getLeft();
            }
            if (null != tableSource) {
                TableVisitor tv = TableVisitor.create();
                tableSource.accept(tv);
                for (SQLExprTableSource exp : tv.getTableSources()) {
                    String tableName = exp.getTableName();
                    ShardingConfig tableConfig = scp.getConfig(tableName);
                    if (tableConfig != null) {
                        // A config already in the list, whether the head or one from an earlier
                        // join, means the same sharded config is joined twice, and that blocks the
                        // family exemption below.
                        if (configs.contains(tableConfig)) joinSameConfig = true;
                        configs.add(tableConfig);
                        isWithJoin = true;
                    }
                }
            }
        }
        // Groups the configs by main table. Example: head main table T left-joins child C whose
        // parent is T, giving configs [T, C] and the set {t}. C finds t already present, so
        // isFamily is true, the set size is 1 and nothing is repeated, and the result becomes
        // false. If C's parent were another main table U, the set would grow to {t, u} and the
        // result would stay true.
        if (headTableConfig != null && isWithJoin) {
            boolean isFamily = false;
            for (ShardingConfig config : configs) {
                if (config instanceof MainTableConfig) {
                    mainConfigs.add(config.getTable().toLowerCase());
                    continue;
                }
                if (config instanceof ChildrenTableConfig) {
                    ShardingConfig parent = ((ChildrenTableConfig) config).getParent();
                    if (parent instanceof MainTableConfig) {
                        // isFamily keeps only the outcome of the last child config checked. It is
                        // true only if that child's main table appeared earlier in the list, so a
                        // child listed before its own main table leaves it false.
                        isFamily = mainConfigs.contains(parent.getTable().toLowerCase());
                        if (!isFamily) mainConfigs.add(parent.getTable().toLowerCase());
                        continue;
                    }
                    if (parent instanceof ChildrenTableConfig) {
                        // Only two levels of parentage are followed. Deeper descendants, and
                        // configs of other types, add nothing to the set.
                        ShardingConfig grdParent = ((ChildrenTableConfig) parent).getParent();
                        if (grdParent instanceof MainTableConfig) {
                            isFamily = mainConfigs.contains(grdParent.getTable().toLowerCase());
                            if (!isFamily) mainConfigs.add(grdParent.getTable().toLowerCase());
                        }
                    }
                }
            }
            if (mainConfigs.size() == 1 && isFamily && !joinSameConfig) isWithJoin = false;
        }
        return isWithJoin;
    }

    /**
     * Gathers the tables of every EXISTS subquery into one visitor, then returns true at the first
     * table that has any config; unlike simpleInSubQuery, isEnabled is not consulted. With no
     * EXISTS expressions the result is false.
     */
    private static boolean withExistsXdb(final StatementInfo stmtInfo, ShardingConfigProvider scp) {
        TableVisitor tv = TableVisitor.create();
        for (SQLExistsExpr existsExpr : stmtInfo.getExistsExprs()) {
            SQLSelect select = existsExpr.getSubQuery();
            select.accept(tv);
        }
        for (SQLExprTableSource exp : tv.getTableSources()) {
            String tableName = exp.getTableName();
            ShardingConfig tableConfig = scp.getConfig(tableName);
            if (tableConfig != null) return true;
        }
        return false;
    }

    /**
     * Accepts only when exactly one table in the statement has an enabled, non-child config. That
     * table must sit in a non-union select that is directly the subquery of an IN expression and
     * has no group by, aggregate, distinct, order by or limit.
     */
    private static boolean simpleInSubQuery(final StatementInfo stmtInfo, final ShardingConfigProvider scp) {
        int shardTableCount = 0;
        TableInfo shardTableInfo = null;
        ShardingConfig shardConfig = null;
        for (TableInfo ti : stmtInfo.getTableInfos()) {
            ShardingConfig tiConfig = scp.getConfig(ti.getName());
            if (tiConfig != null && tiConfig.isEnabled()) {
                shardTableCount++;
                shardTableInfo = ti;
                shardConfig = tiConfig;
            }
            // Stops as soon as a second enabled sharded table is found.
            if (shardTableCount > 1) return false;
        }

        // instanceof is false for null, so a statement with no sharded table passes this check and
        // is rejected on the next line.
        if (shardConfig instanceof ChildrenTableConfig) return false;
        if (shardTableInfo == null) return false;

        // make sure 'in' sub query
        SQLObject sqlObject = shardTableInfo.getSQLTableSource();
        // Climbs to the nearest enclosing select, which is the query block that directly contains
        // the sharded table.
        while (!(sqlObject instanceof SQLSelect)) {
            sqlObject = sqlObject.getParent();
        }
        SQLSelect sqlSelect = (SQLSelect) sqlObject;
        SQLSelectQuery query = sqlSelect.getQuery();
        if (query instanceof SQLUnionQuery) return false;

        // A table in the outer query, or in a subquery used under EXISTS, FROM or as a scalar,
        // fails here because its select's parent is not an IN-subquery expression.
        if (!(sqlSelect.getParent() instanceof SQLInSubQueryExpr)) return false;

        // make sure no-aggr sub query
        // make sure no-group-by sub query
        // make sure no-distinct sub query
        // make sure no-limit sub query
        MergeFeatureVisitor mfvisitor = new MergeFeatureVisitor(sqlSelect);
        SelectFeature sf = mfvisitor.getSelectFeature();
        // Order by is rejected as well as the features listed above.
        if (sf.hasGroupBy() || sf.hasAggregate() || sf.hasDistinct() || sf.hasOrderBy() || sf.hasLimit())
            return false;
        return true;
    }

    /**
     * Follows the left spine down to the first plain table. A left side that is neither a table
     * nor a join yields null.
     */
    private static SQLExprTableSource getLeftJoinRootTableSource(SQLJoinTableSource tableSource) {
        if (tableSource.getLeft() instanceof SQLExprTableSource) {
            return (SQLExprTableSource) tableSource.getLeft();
        } else if (tableSource.getLeft() instanceof SQLJoinTableSource) {
            return getLeftJoinRootTableSource((SQLJoinTableSource) tableSource.getLeft());
        } else {
            return null;
        }
    }

    /**
     * Mirror of getLeftJoinRootTableSource that follows the right spine; its result is the head
     * table of a right outer join.
     */
    private static SQLExprTableSource getRightJoinRootTableSource(SQLJoinTableSource tableSource) {
        if (tableSource.getRight() instanceof SQLExprTableSource) {
            return (SQLExprTableSource) tableSource.getRight();
        } else if (tableSource.getRight() instanceof SQLJoinTableSource) {
            return getRightJoinRootTableSource((SQLJoinTableSource) tableSource.getRight());
        } else {
            return null;
        }
    }

    /**
     * Appends each join nested along the left spine, outermost first, but not the starting join
     * itself, which the caller has already added.
     */
    private static void collectLeftJoinTableSource(SQLJoinTableSource tableSource, List<SQLJoinTableSource> joinTableSources) {
        if (tableSource.getLeft() instanceof SQLJoinTableSource) {
            SQLJoinTableSource joinTableSource = (SQLJoinTableSource) tableSource.getLeft();
            joinTableSources.add(joinTableSource);
            collectLeftJoinTableSource(joinTableSource, joinTableSources);
        }
    }

    /**
     * Mirror of collectLeftJoinTableSource for the right spine of a right outer join.
     */
    private static void collectRightJoinTableSource(SQLJoinTableSource tableSource, List<SQLJoinTableSource> joinTableSources) {
        if (tableSource.getRight() instanceof SQLJoinTableSource) {
            SQLJoinTableSource joinTableSource = (SQLJoinTableSource) tableSource.getRight();
            joinTableSources.add(joinTableSource);
            collectRightJoinTableSource(joinTableSource, joinTableSources);
        }
    }
}
