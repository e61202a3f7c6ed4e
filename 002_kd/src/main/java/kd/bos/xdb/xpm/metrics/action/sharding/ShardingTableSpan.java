/*
 * Holds the groups of physical table names a statement was routed to, plus a flag for sharded
 * sub-statements. toString prints the group count and then maps each original table name to its
 * suffixes gathered across all groups.
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.TableSuffixNameComparator;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;

public final class ShardingTableSpan extends ActionSpan implements ShardingSpan {
    private boolean shardingSubStmt;
    /**
     * Stored as given, not copied; the getter and the group count both read this same list.
     */
    private List<List<String>> shardingGroupTables;

    public ShardingTableSpan(List<List<String>> shardingGroupTables, boolean shardingSubStmt){
        this.shardingGroupTables = shardingGroupTables;
        this.shardingSubStmt = shardingSubStmt;
    }

    public boolean isShardingSubStmt(){
        return this.shardingSubStmt;
    }

    public int getShardingGroupCount(){
        return this.shardingGroupTables.size();
    }

    public List<List<String>> getShardingGroupTables(){
        return shardingGroupTables;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512).append(getSpanNameSegment()).append(' ');
        sb.append("$(").append(this.shardingGroupTables.size()).append(')').append(':');
        // Suffixes from every group merge into one sorted set per original name. Two groups
        // touching one table through different suffixes print $(2) and a single map entry holding
        // two suffixes.
        Map<String, Set<String>> map = new HashMap<>();
        for (List<String> list : this.shardingGroupTables){
            for (String table : list){
                TableName tn = TableName.of(table);
                Set<String> set = map.computeIfAbsent(tn.getOriginalName(), k -> new TreeSet<>(TableSuffixNameComparator.INSTANCE));
                set.add(tn.getSuffix());
            }
        }
        sb.append(map);
        return sb.toString();
    }
}
