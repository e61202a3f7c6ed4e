/*
 * Stateless singleton sharding span. The private constructor leaves INSTANCE as the only one,
 * printing as [ShardingAll].
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

public final class ShardingAllSpan extends ActionSpan implements ShardingSpan {
    public static final ShardingAllSpan INSTANCE = new ShardingAllSpan();

    private ShardingAllSpan(){
    }
}
