/*
 * Shards EXEC-style DDL statements, such as column alters, object renames and index statements.
 * The constructor rejects renaming a table, and it rejects touching a column that the table's
 * sharding config lists as a sharding field. Sharding emits one statement per group that the
 * strategy returns. It then adds one for the prototype table and one for the original snapshot
 * table, which both carry the first group's field values and an if-exists hint naming the original
 * table. Each statement is rendered by temporarily retargeting the shared parsed AST, and a
 * finally block restores the AST.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterColumnStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterPKStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPDropIdxStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPModifyObjectNameStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECIndex;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ShardingUnreplace;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.AliasManager;
import kd.bos.xdb.tablemanager.TableName;

public class ExecShardingSQL extends DMLShardingSQL {

    public ExecShardingSQL(StatementInfo statementInfo) {
        super(statementInfo);
        // Validation runs at construction, so a forbidden statement never produces any sharded
        // SQL.
        this.limitDropTabOrChgShardField((SQLEXECStatement) stmtInfo.getSQLStatement());
    }

    private void limitDropTabOrChgShardField(SQLEXECStatement stmt) {
        SQLExprTableSource tableSource = stmt.getTableSource();
        SQLExpr column = null;
        if (stmt instanceof KSQLPModifyObjectNameStatement) {
            // This throws for any table-level rename before the sharding config is looked up; the
            // message appends the table's simple name.
            if (((KSQLPModifyObjectNameStatement) stmt).isAlterTable()){
                throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingTable,
                        BosRes.get("bos-xdb", "ExecShardingSQL_0", "不允许删除分片表，请先删除分片配置。",new Object[]{})
                                + stmt.getTableSource().getName().getSimpleName());
            }
            // A column rename is checked against the sharding fields below.
            column = ((KSQLPModifyObjectNameStatement) stmt).getColumn();
        }
        if (stmt instanceof KSQLPAlterPKStatement) {

        }
        if (stmt instanceof KSQLPDropIdxStatement) {

        }
        if (stmt instanceof KSQLPAlterColumnStatement) {
            column = ((KSQLPAlterColumnStatement) stmt).getColumn();
        }
        // The config is looked up by the full table name. A null config means the table is not
        // sharded, and column changes then pass.
        ShardingConfigProvider scp = ShardingEngineFactory.get().getShardingConfigProvider();
        ShardingConfig config = scp.getConfig(tableSource.getName().toString());
        if (column != null && config != null){
            Set<String> fields = new HashSet<>(Arrays.asList(config.getShardingFields()));
            // The column is reduced to its field name before matching, so a qualified column is
            // compared by field alone; the set makes duplicate configured fields harmless.
            PropertyInfo pi = PropertyInfo.of(column, true);
            if (fields.contains(pi.getField())) {
                throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingColumn,
                        BosRes.get("bos-xdb", "ExecShardingSQL_1", "不允许删除分片属性: ",new Object[]{})
                                + column);
            }
        }
    }

    @Override
    public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
        // collectConditionExprs is empty for EXEC, so the params group carries no sharding values
        // and the groups depend entirely on the strategy.
        ConditionExprList ce = collectConditionExprs();
        ConditionShardingSQL.Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);
        List<ConditionInfo> allCI = pair.getValue();
        ParamsGroup pg = pair.getKey();
        List<ShardingSQL> ret = new ArrayList<>(16);
        ShardingGroupTable[] groups = strategy.shardingGroups(pg, isFullShardingValueRequired());
        List<ShardingFieldValue> fieldValues = new ArrayList<>();
        // Only the first group's field values are kept. If the strategy returns no groups,
        // fieldValues stays empty, but the prototype and snapshot statements are still generated.
        boolean isFirst = true;
        for (ShardingGroupTable group : groups) {
            if (isFirst) {
                fieldValues = group.getFieldValues();
                isFirst = false;
            }
            SQLInfo shardedSQLInfo = genSQL(group, allCI, shardingSourceTable);
            ShardingSQL shardingSQL = genShardingSQL(shardedSQLInfo, group.getShardingTable());
            ret.add(shardingSQL);
        }
        // 同时对原型表执行
        String originalTableName = shardingSourceTable.getName();
        // TableName derives the prototype, snapshot and original names from the source table's
        // name.
        TableName tableName = TableName.of(originalTableName);
        String prototypeTable = tableName.getPrototypeTable();
        ShardingGroupTable prototypeGroup = new ShardingGroupTable(prototypeTable);
        for (ShardingFieldValue fieldValue : fieldValues) {
            prototypeGroup.addShardingFieldValue(fieldValue);
        }
        // The hint names the original table, so this statement is tied to that table's existence
        // rather than sent unconditionally.
        prototypeGroup.setIfExistsShardingHintContext(tableName.getOriginalName());
        SQLInfo prototypeSqlInfo = genSQL(prototypeGroup, allCI, shardingSourceTable);
        ShardingSQL prototypeShardingSQL = genShardingSQL(prototypeSqlInfo, prototypeTable);
        ret.add(prototypeShardingSQL);
        // 同时对原始快照表执行
        String originalsnapTable = tableName.getOriginalsnapTable();
        // This mirrors the prototype step, with the same field values and hint.
        ShardingGroupTable originalsnapGroup = new ShardingGroupTable(originalsnapTable);
        for (ShardingFieldValue fieldValue : fieldValues) {
            originalsnapGroup.addShardingFieldValue(fieldValue);
        }
        originalsnapGroup.setIfExistsShardingHintContext(tableName.getOriginalName());
        SQLInfo originalsnapSqlInfo = genSQL(originalsnapGroup, allCI, shardingSourceTable);
        ShardingSQL originalsnapSQL = genShardingSQL(originalsnapSqlInfo, originalsnapTable);
        ret.add(originalsnapSQL);

        // The array holds the group count plus two, with the shard statements first, then the
        // prototype, then the snapshot.
        return ret.toArray(new ShardingSQL[ret.size()]);
    }

    @Override
    protected boolean isFullShardingValueRequired() {
        return false;
    }

    @Override
    protected ConditionExprList collectConditionExprs() {
        return new ConditionExprList();
    }

    @Override
    protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI, TableInfo shardingTable) {
        // Every group reuses the statement's original parameters, because the EXEC SQL is not
        // rewritten per shard apart from names.
        SQLInfo sqlInfo = stmtInfo.getSQLInfo();
        SQLStatement stmt = stmtInfo.getSQLStatement();
        Object[] params = sqlInfo.getParams();

        expandSQLVariant(stmt, params);
        ShardingUnreplace unreplace = null;
        // The original table expression is saved so the finally block can restore it, even if
        // rendering throws.
        SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
        try {
            // The shared AST is pointed at this group's physical table. The later toString then
            // emits that table name.
            shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(group.getShardingTable()));
            resolveSQLPropertyExprOwner(stmt);
            // The inherited hook may swap further parts of the AST; its undo callback, when
            // non-null, runs in finally.
            unreplace = replaceWhenGenSQL(stmt, shardingTable.getSQLTableSource());
            // exec index；
            String orignalIndexName = null;
            // Index names are mapped per physical table through AliasManager, so each shard table
            // gets its own alias for the same logical index.
            if (stmt instanceof SQLEXECIndex){
                orignalIndexName = ((SQLEXECIndex) stmt).getIndexName().toString();
                String shardingTableName = shardingTable.getSQLTableSource().getName().toString();
                String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTableName, orignalIndexName);
                ((SQLEXECIndex) stmt).setIndexName(new SQLIdentifierExpr(shardingIndexName));
            }
            String sql = stmt.toString();
            // The logical index name is put back right after rendering, so the next group maps
            // from the original name again.
            if (stmt instanceof SQLEXECIndex){
                ((SQLEXECIndex) stmt).setIndexName(new SQLIdentifierExpr(orignalIndexName));
            }
            SQLInfo ret = new SQLInfo(sql, params, true);
            // For the prototype and snapshot groups, this carries the if-exists hint set in
            // sharding.
            ret.setShardingHintContext(group.getShardingHintContext());
            return ret;
        } finally {
            // Undo runs in reverse order: the hook's swap first, then the table expression, then
            // property owners are resolved again against the restored table.
            if (unreplace != null) {
                unreplace.unreplace();
            }
            shardingTable.getSQLTableSource().setExpr(originTableExpr);
            resolveSQLPropertyExprOwner(stmt);
        }
    }

}
