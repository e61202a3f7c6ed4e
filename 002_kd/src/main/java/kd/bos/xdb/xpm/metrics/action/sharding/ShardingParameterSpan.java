/*
 * Turns the parameter keys into a string at construction, so later changes to the list do not
 * alter the output. It renders as [ShardingParameter] followed by "effective sharding condition:"
 * and that string.
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

import java.util.List;

import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;

public final class ShardingParameterSpan extends ActionSpan implements ShardingSpan {
    private String shardingParameters;

    public ShardingParameterSpan(List<ParamsGroup.ParameterKey> shardingParameters){
        this.shardingParameters = shardingParameters.toString();
    }

    @Override
    public String toString() {
        return getSpanNameSegment() + " effective sharding condition: " + shardingParameters;
    }
}
