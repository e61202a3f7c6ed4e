/*
 * Thread-bound holder of a batch-wide flag. Creating one makes it the thread's current context and
 * remembers the one that was current before. Closing it restores that earlier context, so nested
 * contexts must be closed innermost first. ShardingContext reads and writes its map-table flag
 * here whenever one is current.
 */
package kd.bos.xdb.engine;

import kd.bos.util.ThreadLocals;

public final class BatchShardingContext implements AutoCloseable {
    private static ThreadLocal<BatchShardingContext> th = ThreadLocals.create();

    public static BatchShardingContext get() {
        return th.get();
    }
    
    public static BatchShardingContext create() {
        return new BatchShardingContext();
    }
    
    private BatchShardingContext parent;
    
    //whether map tables are already loaded for this batch
    private boolean mapTableLoaded = false;
 
    private BatchShardingContext() {
        parent = th.get();
        th.set(this);
    }
    
    public BatchShardingContext getParent() {
        return parent;
    }
    
    

    public boolean isMapTableLoaded() {
        return mapTableLoaded;
    }

    public void setMapTableLoaded(boolean mapTableLoaded) {
        this.mapTableLoaded = mapTableLoaded;
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
