/*
 * Accumulates the trace of one action: the sharding tables it touched, parse-cache hit and miss
 * counters, parse and parameter-extraction counts, and an ordered list of spans appended through
 * either stat overload. Callers fill the table set through its getter and bump counters with the
 * inc methods. toString then renders a multi-line report that skips empty sections and numbers
 * each span beneath an actions header.
 */
package kd.bos.xdb.xpm.metrics.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.Metrics;

public class ActionMetric implements Metrics {
    /**
     * The getter returns this live set, so callers add tables to it directly. toString prints it
     * only when it is non-empty.
     */
    private Set<String> shardingTables = new HashSet<>();
    private int missParseCacheTimes;
    private int hitParseCacheTimes;
    private int parseSQLTimes;
    private int parseSQLExtractParameterTimes;
    private int parseSQLExtractNewParameterCount;
    /**
     * Insertion order is kept, and toString numbers spans from 1 in that order.
     */
    private List<ActionSpan> statList = new LinkedList<>();

    public ActionMetric() {
    }

    public void stat(ActionSpan ss){
        this.statList.add(ss);
    }

    public void stat(String msg){
        this.statList.add(new MessageSpan(msg));
    }

    /**
     * Copies before wrapping, so later stat calls do not show up in a list already handed out, and
     * callers cannot modify it.
     */
    public List<ActionSpan> getActionSpanList(){
        return Collections.unmodifiableList(new ArrayList<>(this.statList));
    }

    public Set<String> getShardingTables() {
        return shardingTables;
    }

    public int getMissParseCacheTimes() {
        return missParseCacheTimes;
    }

    public void incMissParseCacheTimes() {
        this.missParseCacheTimes++;
    }

    public int getHitParseCacheTimes() {
        return hitParseCacheTimes;
    }

    public void incHitParseCacheTimes() {
        this.hitParseCacheTimes++;
    }

    public int getParseSQLTimes() {
        return parseSQLTimes;
    }

    public void incParseSQLTimes() {
        this.parseSQLTimes++;
    }

    public int getParseSQLExtractParameterTimes() {
        return parseSQLExtractParameterTimes;
    }

    public void incParseSQLExtractParameterTimes() {
        this.parseSQLExtractParameterTimes++;
    }

    public int getParseSQLExtractNewParameterCount() {
        return parseSQLExtractNewParameterCount;
    }

    /**
     * Adds the given amount rather than one: calls with 3 and then 2 leave the count at 5.
     */
    public void incParseSQLExtractNewParameterCount(int parseSQLExtractNewParameterCount) {
        this.parseSQLExtractNewParameterCount += parseSQLExtractNewParameterCount;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(4096).append("[ActionMetric]");
        if (!shardingTables.isEmpty()){
            ShardingConfigProvider scp = XDBConfig.getShardingConfigProvider();
            List<String> tables = new ArrayList<>(this.shardingTables);
            // Orders tables by the level of their sharding config, lowest first, with ties broken
            // alphabetically by name. Levels 2 and 1 put the level-1 table first. Every listed
            // table must have a config here, because getLevel is read from each one.
            tables.sort((t1, t2) -> {
                int dt = scp.getConfig(t1).getLevel() - scp.getConfig(t2).getLevel();
                if (dt == 0){
                    dt = t1.compareTo(t2);
                }
                return dt;
            });
            List<String> tableInfos = new ArrayList<>(this.shardingTables.size());
            for (String table : tables){
                String line = table;
                String aliasName = TableName.of(table).getAliasName();
                // The alias is appended after a slash only when it differs from the stored name.
                if (!aliasName.equals(table)){
                    line += '/' + aliasName;
                }
                ShardingConfig config = scp.getConfig(table);
                // Only main-table configs add their sharding fields, as a bracketed list after
                // '#'.
                if (config instanceof MainTableConfig){
                    line += '#' + Arrays.asList(config.getShardingFields()).toString();
                }
                tableInfos.add(line);
            }
            sb.append("\n\t").append("shardingTables(").append(this.shardingTables.size()).append("): ")
                    .append(tableInfos);
        }
        // Counters still at zero are left out of the report.
        if (missParseCacheTimes > 0){
            sb.append("\n\t").append("missParseCacheTimes: ").append(this.missParseCacheTimes);
        }
        if (hitParseCacheTimes > 0){
            sb.append("\n\t").append("hitParseCacheTimes: ").append(this.hitParseCacheTimes);
        }
        if (parseSQLTimes > 0){
            sb.append("\n\t").append("parseSQLTimes: ").append(this.parseSQLTimes);
        }
        if (parseSQLExtractParameterTimes > 0){
            sb.append("\n\t").append("parseSQLExtractParameterTimes: ").append(this.parseSQLExtractParameterTimes);
        }
        if (parseSQLExtractNewParameterCount > 0){
            sb.append("\n\t").append("parseSQLExtractNewParameterCount: ").append(this.parseSQLExtractNewParameterCount);
        }
        // The actions header is always written, even with zero spans.
        sb.append("\n\t").append("actions(").append(this.statList.size()).append("):");
        int c = 0;
        for (ActionSpan span : this.statList){
            // ++c makes numbering start at 1. Newlines inside a span's text get two extra tabs, so
            // multi-line spans stay indented under their "n#" prefix.
            sb.append("\n\t\t").append(++c).append('#').append(span.toString().replaceAll("\n", "\n\t\t"));
        }
        return sb.toString();
    }
}
