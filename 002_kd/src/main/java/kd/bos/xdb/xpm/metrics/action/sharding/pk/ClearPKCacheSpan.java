/*
 * Records that the primary-key cache of one or more tables was cleared, holding the table names by
 * reference and printing them as a bracketed list after the span name segment.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class ClearPKCacheSpan extends ActionSpan implements ShardingSpan {
    private final String[] tables;

    public ClearPKCacheSpan(String tables[]){
        this.tables=tables;
    }

    public String[] getTables() {
        return tables;
    }

    @Override
    public String toString() {
        // A null array prints here as "tables=null".
        return getSpanNameSegment()+" tables="+ Arrays.toString(tables);
    }
}
