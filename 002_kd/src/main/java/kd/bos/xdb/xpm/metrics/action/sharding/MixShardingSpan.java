/*
 * Holds the shard groups chosen for a statement under a main sharding strategy: main, pk and mixed
 * groups, plus per-strategy spare and index groups. Setters and the lazy map getters fill it
 * before toString runs. toString prints each section that is present, condensing groups with the
 * private helper. That helper buckets table suffixes by original table name and by the field
 * values relevant to that section's strategy.
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexSpareStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.TableSuffixNameComparator;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;

public final class MixShardingSpan extends ActionSpan implements ShardingSpan {

    /**
     * Filters field values for the main section and supplies the spare strategies used to describe
     * pk groups.
     */
    private final ShardingStrategy mainShardingStrategy;
    private final boolean mixShardingEnabled;
    private ShardingGroupTable[] mixed;

    private ShardingGroupTable[] main;
    private ShardingGroupTable[] pk;
    private Map<ShardingStrategy, ShardingGroupTable[]> spareMap;

    private Map<ShardingStrategy, ShardingGroupTable[]> indexMap;

    public MixShardingSpan(ShardingStrategy mainShardingStrategy, boolean mixShardingEnabled){
        this.mixShardingEnabled = mixShardingEnabled;
        this.mainShardingStrategy = mainShardingStrategy;
    }

    public void setMain(ShardingGroupTable[] main) {
        this.main = main;
    }

    public ShardingGroupTable[] getMixed() {
        return mixed;
    }

    public void setMixed(ShardingGroupTable[] mixed) {
        this.mixed = mixed;
    }

    public ShardingGroupTable[] getPK() {
        return pk;
    }

    public void setPK(ShardingGroupTable[] pk) {
        this.pk = pk;
    }

    /**
     * Created on first access, and callers put entries into the returned map. Once fetched, the
     * "spare:" header prints even if the map stays empty.
     */
    public Map<ShardingStrategy, ShardingGroupTable[]> getSpareMap() {
        if (spareMap == null){
            spareMap = new HashMap<>();
        }
        return spareMap;
    }

    /**
     * Lazily created like the spare map, so the "index:" header appears only after this getter has
     * been called.
     */
    public Map<ShardingStrategy, ShardingGroupTable[]> getIndexMap() {
        if (indexMap == null){
            indexMap = new HashMap<>();
        }
        return indexMap;
    }

    public ShardingGroupTable[] getMain() {
        return main;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256).append(getSpanNameSegment());
        sb.append("\n\t").append("enable: ").append(this.mixShardingEnabled);
        if (main != null){
            sb.append("\n\t").append("main:\n\t\t").append(toString(main, mainShardingStrategy));
        }
        if (pk != null){
            // pk groups are described with the first index spare strategy
            for (ShardingStrategy ss : ((AbstractShardingStrategy)mainShardingStrategy).getCreateSpareStrategies()){
                if (ss instanceof IndexSpareStrategy){
                    sb.append("\n\t").append("pk:\n\t\t").append(toString(pk, ss));
                    break;
                }
            }
        }
        if (spareMap != null){
            sb.append("\n\t").append("spare:");
            for (Map.Entry<ShardingStrategy, ShardingGroupTable[]> entry : spareMap.entrySet()){
                sb.append("\n\t\t").append(toString(entry.getValue(), entry.getKey()));
            }
        }
        if (indexMap != null){
            sb.append("\n\t").append("index:");
            for (Map.Entry<ShardingStrategy, ShardingGroupTable[]> entry : indexMap.entrySet()){
                sb.append("\n\t\t").append(toString(entry.getValue(), entry.getKey()));
            }
        }
        return sb.toString();
    }

    private String toString(ShardingGroupTable[] sgs, ShardingStrategy ss){
        // An empty array prints as "[]" before any strategy config is consulted.
        if (sgs.length == 0){
            return "[]";
        }
        Map<String, Set<String>> map = new HashMap<>();
        for (ShardingGroupTable sg : sgs){
            TableName tn = TableName.of(sg.getShardingTable());
            // Only values of the strategy's own sharding fields are kept, so values of other
            // fields do not split groups of the same table into separate buckets.
            Set<String> shardingFields = new HashSet<>(Arrays.asList(ss.getConfig().getShardingFields()));
            List<ShardingFieldValue> fieldValues = new ArrayList<>();
            for (ShardingFieldValue sfv : sg.getFieldValues()){
                if (shardingFields.contains(sfv.getField())){
                    fieldValues.add(sfv);
                }
            }
            // Bucket key is the original name, '#', and the kept values. Two groups of one table
            // with equal kept values but different suffixes share one entry counted as $(2).
            Set<String> set = map.computeIfAbsent(tn.getOriginalName() + '#'
                    + fieldValues, k -> new TreeSet<>(TableSuffixNameComparator.INSTANCE));
            set.add(tn.getSuffix());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : map.entrySet()){
            // Each entry reads key " $(count)=" followed by its suffix set, and entry order
            // follows the HashMap.
            sb.append(entry.getKey()).append(" $(").append(entry.getValue().size()).append(")=").append(entry.getValue());
        }
        return sb.toString();
    }
}
