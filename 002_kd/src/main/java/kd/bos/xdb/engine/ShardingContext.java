/*
 * Holds per-thread state for the statement being sharded. Each new instance becomes the thread's
 * current context, and close puts back the one that was current before, so contexts nest as a
 * stack and must be closed innermost first. It carries the statement type and flags that let a
 * batch update prepare its sharding-field work once. It also keeps hint shard tables keyed by root
 * sharding strategy, and a map-table flag that goes to the current BatchShardingContext whenever
 * one exists.
 */
package kd.bos.xdb.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * Thread-bound sharding context; closing it restores the parent context.
 * 
 */
public final class ShardingContext implements AutoCloseable {
    
    private static ThreadLocal<ShardingContext> th = ThreadLocals.create();

    public static ShardingContext get() {
        return th.get();
    }
    
    public static ShardingContext create() {
        return new ShardingContext();
    }
    
    private ShardingContext parent;
    
    //generate the extra sharding-index values during sharding 
    private boolean genShardingIndexWhenSharding = false;
    
    private StatementType statementType;
    
    //for batch update, only need to be prepared once
    private boolean updateShardingFieldAndIndexPrepared = false;
    
    //for batch update, only need to be evaluated once
    private Set<Long> updateShardingFieldToNewTables = null;
    
    //hint sharding tables
    private Map<ShardingStrategy, String[]> hintShardingTablesMap = new HashMap<>();

    //whether map tables are already loaded; a current BatchShardingContext takes precedence
    private boolean mapTableLoaded = false;

    /**
     * Registration happens in the constructor, so create() alone makes this context visible
     * through get().
     */
    private ShardingContext() {
        parent = th.get();
        th.set(this);
    }
    
    public ShardingContext getParent() {
        return parent;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    public void setStatementType(StatementType statementType) {
        this.statementType = statementType;
    }

    /**
     * Inserts always need the sharding-index values, so the flag only matters for other statement
     * types.
     */
    public boolean shouldGenShardingIndex() {
        return genShardingIndexWhenSharding || statementType == StatementType.insert;
    }

    public boolean __getGenShardingIndexWhenSharding() {
        return genShardingIndexWhenSharding;
    }

    public void setGenShardingIndexWhenSharding(boolean genShardingIndexWhenSharding) {
        this.genShardingIndexWhenSharding = genShardingIndexWhenSharding;
    }
    
    public boolean isUpdateShardingFieldAndIndexPrepared() {
        return updateShardingFieldAndIndexPrepared;
    }

    public void setUpdateShardingFieldAndIndexPrepared(boolean updateShardingFieldAndIndexPrepared) {
        this.updateShardingFieldAndIndexPrepared = updateShardingFieldAndIndexPrepared;
    }
    
    public Set<Long> getUpdateShardingFieldToNewTables() {
        return updateShardingFieldToNewTables;
    }

    public void setUpdateShardingFieldToNewTables(Set<Long> updateShardingFieldToNewTables) {
        this.updateShardingFieldToNewTables = updateShardingFieldToNewTables;
    }

    /**
     * Child-table strategies are walked up to their topmost parent's strategy, so a hint set for a
     * parent also answers lookups for its child tables; returns null when no hint is stored.
     */
    public String[] getHintShardingTables(ShardingStrategy strategy) {
        while(strategy instanceof ChildrenStrategy) {
            strategy = ((ChildrenTableConfig)((ChildrenStrategy)strategy).getConfig()).getParent().getShardingStrategy();
        }
        
        return hintShardingTablesMap.get(strategy);
    }
    
    public void setHintShardingTables(ShardingStrategy strategy, String[] hintShardingTables) {
        while(strategy instanceof ChildrenStrategy) {
            strategy = ((ChildrenTableConfig)((ChildrenStrategy)strategy).getConfig()).getParent().getShardingStrategy();
        }
        
        // Null clears the stored hint for the root strategy instead of storing null.
        if(hintShardingTables == null) {
            hintShardingTablesMap.remove(strategy);
        } else {
            // Each entry is rewritten in place in the caller's array: only its suffix is kept and
            // joined to the root strategy's table name, so a hint naming any table's shard is
            // mapped onto this strategy's table.
            for(int i = 0; i < hintShardingTables.length; i++) {
                hintShardingTables[i] = TableName.of(strategy.getConfig().getTable())
                        .getShardingTable(TableName.of(hintShardingTables[i]).getSuffix());
            }
            hintShardingTablesMap.put(strategy, hintShardingTables);
        }
    }

    /**
     * When a BatchShardingContext is current, both this getter and the setter below use its flag
     * and never touch this context's own field, so the loaded state spans every statement in the
     * batch.
     */
    public boolean isMapTableLoaded() {
        BatchShardingContext bctx = BatchShardingContext.get();
        if(bctx != null) {
            return bctx.isMapTableLoaded();
        }
        return mapTableLoaded;
    }

    public void setMapTableLoaded(boolean mapTableLoaded) {
        BatchShardingContext bctx = BatchShardingContext.get();
        if(bctx != null) {
            bctx.setMapTableLoaded(mapTableLoaded);
        } else {
            this.mapTableLoaded = mapTableLoaded;
        }
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
