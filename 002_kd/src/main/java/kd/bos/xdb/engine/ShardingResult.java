/*
 * Carries the outcome of sharding one statement: the generated SQL texts with their parameters,
 * the parsed statement info, and the select-merge feature. Union parts are linked as a chain
 * through the next result. A result built without sharding holds only the SQL. The share methods
 * clone a result for new parameters, either reusing its SQL text or regenerating it for given
 * shard indexes, while keeping the same statement info and union links.
 */
package kd.bos.xdb.engine;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ResolvePropertyOwnerVisitor;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingResult {
    
    public static ShardingResult noShardingResult(SQLInfo[] si) {
        return new ShardingResult(si, null, null);
    }

    public static ShardingResult shardingResult(SQLInfo[] si, StatementInfo stmtInfo, SelectFeature selectFeature) {
        return new ShardingResult(si, stmtInfo, selectFeature);
    }
    
    public static ShardingResult shardingResultWithUnion(SQLInfo[] si, StatementInfo stmtInfo, 
            UnionType unionType, ShardingResult unionNext, SQLSelectStatement parentStmt, SelectFeature selectFeature) {
        return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
    }
    
    private SQLInfo[] si;
    private StatementInfo stmtInfo;
    /**
     * The only field set after construction; it stays null until setUnionRootSelectFeature is
     * called.
     */
    private SelectFeature unionRootSelectFeature;
    
    private final SelectFeature selectFeature;
    
    private final SQLSelectStatement parentStmt;
    private final UnionType unionType;
    private final ShardingResult unionNext;
    
    private ShardingResult(SQLInfo[] si, StatementInfo stmtInfo, SelectFeature selectFeature) {
        this(si, stmtInfo, null, null, null, selectFeature);
    }
    
    private ShardingResult(SQLInfo[] si, StatementInfo stmtInfo, UnionType type, ShardingResult next, SQLSelectStatement parentStmt, SelectFeature selectFeature) {
        this.si = si;
        this.stmtInfo = stmtInfo;
        this.unionType = type;
        this.unionNext = next;
        this.parentStmt = parentStmt;
        this.selectFeature = selectFeature;
    }
    
    /**
     * Keeps each SQL text unchanged and pairs it with the new parameters, so one sharding pass
     * serves another parameter row.
     */
    ShardingResult shareShardingResult(Object[] params) {
        SQLInfo[] si = new SQLInfo[this.si.length];
        for(int i = 0; i < si.length; i++) {
            si[i] = new SQLInfo(this.si[i].getSql(), params, true);
        }
        return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
    }
    
    /**
     * Produces one SQLInfo per shard index, all with the same parameters; an empty index array
     * gives an empty SQLInfo array.
     */
    ShardingResult shareShardingResult(Object[] params, Long[] indexs) {
        final int N = indexs.length;
        SQLInfo[] si = new SQLInfo[indexs.length];
        SQLStatement stmt = stmtInfo.getSQLStatement();
        TableInfo shardingTable = stmtInfo.getTableInfos().get(0);
        SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
        try {
            for(int i = 0; i < N; i++) {
                // Temporarily points the first table of the shared statement at the shard table
                // for this index, then re-runs ResolvePropertyOwnerVisitor over the statement
                // before rendering it to text.
                shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(
                        TableName.of(shardingTable.getName()).getShardingTable(indexs[i])));
                stmt.accept(new ResolvePropertyOwnerVisitor());
                si[i] = new SQLInfo(stmt.toString(), params, true);
            }
            
            return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
        } finally {
            //restore the original table of the shared statement
            shardingTable.getSQLTableSource().setExpr(originTableExpr);
            // Runs even when rendering throws, so the shared statement info is left pointing at
            // its original table for later calls.
            stmt.accept(new ResolvePropertyOwnerVisitor());
        }
    }

    public SQLInfo[] getSQLInfos() {
        return si;
    }

    public StatementInfo getStatementInfo() {
        return stmtInfo;
    }

    /**
     * Union parts form a singly linked chain; the last part has no next result.
     */
    public boolean withUnion() {
        return unionNext != null;
    }
    
    public UnionType getUnionType() {
        return unionType;
    }

    public ShardingResult getUnionShardingResult() {
        return unionNext;
    }
    
    public SQLSelectStatement getParentStmt() {
        return parentStmt;
    }
    
    public SelectFeature getSelectFeature() {
        return selectFeature;
    }

    public SelectFeature getUnionRootSelectFeature() {
        return unionRootSelectFeature;
    }

    public void setUnionRootSelectFeature(SelectFeature unionRootSelectFeature) {
        this.unionRootSelectFeature = unionRootSelectFeature;
    }
}
