/*
 * Records the select features a merge dealt with, whether group-by reused shard results directly,
 * and the ordered merge set names. toString lists only the flags that are set, in a fixed order,
 * then the path. A shared no-op instance absorbs updates.
 */
package kd.bos.xdb.xpm.metrics.action.merge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;

public class MergeFeatureSpan extends ActionSpan implements MergeSpan {

    /**
     * Shared instance that discards merge-path additions and keeps the group-by flag reading
     * false, so recording into it leaves no state. Built with the private constructor, it has all
     * feature flags false. Being anonymous, its simple class name is empty, so its label prints as
     * "[]".
     */
    private static final MergeFeatureSpan blackHole = new MergeFeatureSpan() {
        @Override
        public boolean isGroupByUseShardingResultDirectly() {
            return false;
        }

        @Override
        public void setGroupByUseShardingResultDirectly() {

        }

        @Override
        public void addMergePath(String mergeSetName) {

        }
    };

    public static MergeFeatureSpan blackHole(){
        return blackHole;
    }


    private boolean distinct;
    private boolean aggregate;
    private boolean groupBy;
    private boolean orderBy;
    private boolean limit;

    private boolean groupByUseShardingResultDirectly;

    private List<String> mergePath = new ArrayList<>();

    /**
     * Used only for the no-op instance, so every feature flag stays false.
     */
    private MergeFeatureSpan(){
    }

    public MergeFeatureSpan(SelectFeature sf){
        this.distinct = sf.isDistinct();
        this.aggregate = sf.hasAggregate();
        this.groupBy = sf.hasGroupBy();
        this.orderBy = sf.hasOrderBy();
        this.limit = sf.hasLimit();
    }

    public boolean isGroupByUseShardingResultDirectly() {
        return groupByUseShardingResultDirectly;
    }

    /**
     * One-way switch: it sets the flag to true and nothing clears it.
     */
    public void setGroupByUseShardingResultDirectly() {
        this.groupByUseShardingResultDirectly = true;
    }

    public void addMergePath(String mergeSetName){
        this.mergePath.add(mergeSetName);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getSpanNameSegment());
        sb.append("\n\t\t").append("features: ");
        // Each set flag adds a leading space after "features: ", so distinct plus limit yields
        // "features:  distinct limit".
        if (this.distinct){
            sb.append(" distinct");
        }
        if (this.aggregate){
            sb.append(" aggregate");
        }
        if (this.groupBy){
            sb.append(" groupBy");
        }
        if (this.groupByUseShardingResultDirectly){
            sb.append(" groupByUseShardingResultDirectly");
        }
        if (this.orderBy){
            sb.append(" orderBy");
        }
        if (this.limit){
            sb.append(" limit");
        }
        // Merge set names print in the order they were added.
        sb.append("\n\t\t").append("mergePath: ").append(this.mergePath);
        return sb.toString();
    }
}
