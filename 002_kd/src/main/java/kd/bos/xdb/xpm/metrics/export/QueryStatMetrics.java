/*
 * Accumulates per-query metrics into running totals and counters, then derives per-query averages.
 * merge accepts only QueryMetrics. Each accepted query adds its timings and counts, and sharded
 * statements also record which kind of condition they used. calcAvgMetrics divides every total by
 * the number merged and returns the results in a new "QueryAvg" instance, leaving this one
 * unchanged.
 */
package kd.bos.xdb.xpm.metrics.export;

import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public class QueryStatMetrics implements Metrics {

    private final String name;

    /**
     * Number of QueryMetrics accepted by merge; it is the divisor for every average.
     */
    private int merged;


    private int sharding;


    private long totalSpent;

    private long parseSpent;

    private long shardingSpent;

    private long executeSpent;


    private int shardingSQLCount;

    private int parallelQuery;


    private int hintCondition;

    private int pkCondition;

    private int indexCondition;

    private int fullShardingCondition;

    private int partShardingCondition;

    private int noneShardingCondition;


    private int updateShardingField;


    private int executeError;


    public QueryStatMetrics () {
        this("QuerySummary");
    }

    public QueryStatMetrics (String name) {
        this.name = name;
    }



    /**
     * Any other Metrics type is rejected with false and leaves all totals untouched.
     */
    @Override
    public boolean merge(final Metrics metrics) {
        if (!(metrics instanceof QueryMetrics)) return false;
        ++merged;
        doMerge((QueryMetrics)metrics);
        return true;
    }

    /**
     * Both the feature and the performance metric are dereferenced unconditionally, so a merged
     * QueryMetrics must carry a non-null value for each.
     */
    private void doMerge(final QueryMetrics m) {

        SQLFeature sf = m.getSQLFeature();
        PerformanceMetric pm = m.getPerformanceMetric();

        if (sf.isSharding())
            ++sharding;

        totalSpent += pm.getTotalSpent();
        parseSpent += pm.getParseSpent();
        shardingSpent += pm.getShardingSpent();
        executeSpent += pm.getExecuteSpent();

        shardingSQLCount += pm.getShardingSQLCount();
        parallelQuery += pm.getParallelQuery();

        if (pm.isExecuteError())
            ++executeError;

        // Condition counters cover only sharded statements. Hint use is counted on its own. PK,
        // index and the three sharding-condition kinds are exclusive and checked in that order: a
        // query using both PK and index counts only as pkCondition, and one using neither counts
        // as full, part or none.
        if (sf.isSharding()) {

            if (pm.isUseHint())
                ++hintCondition;

            if (pm.isUsePK())
                ++pkCondition;
            else if (pm.isUseIndex())
                ++indexCondition;
            else {
                if (pm.isFullShardingCondition())
                    ++fullShardingCondition;
                else if (pm.isPartShardingCondition())
                    ++partShardingCondition;
                else
                    ++noneShardingCondition;
            }

            if (pm.isUpdateShardingField())
                ++updateShardingField;
        }
    }

    public int getMerged() {
        return merged;
    }


    /**
     * Requires merged > 0, otherwise the integer division throws ArithmeticException. Division
     * truncates: 3 sharded queries out of 4 merged averages to 0, and a total of 1000 spent over 3
     * queries gives 333. The result's merged is set to 0, so calling calcAvgMetrics on it would
     * throw.
     */
    public QueryStatMetrics calcAvgMetrics() {
        QueryStatMetrics m = new QueryStatMetrics("QueryAvg");
        m.merged = 0;

        m.sharding = sharding / merged;

        m.totalSpent = totalSpent / merged;
        m.parseSpent = parseSpent / merged;
        m.shardingSpent = shardingSpent / merged;
        m.executeSpent = executeSpent / merged;

        m.shardingSQLCount =  shardingSQLCount / merged;
        m.parallelQuery =  parallelQuery / merged;

        m.hintCondition = hintCondition / merged;
        m.pkCondition = pkCondition / merged;
        m.indexCondition = indexCondition / merged;
        m.fullShardingCondition = fullShardingCondition / merged;
        m.partShardingCondition = partShardingCondition  / merged;
        m.noneShardingCondition = noneShardingCondition  / merged;

        m.updateShardingField = updateShardingField / merged;

        m.executeError = executeError / merged;

        return m;
    }

    @Override
    public String toString() {
        return "QueryStatMetrics{" +
                "name=" + name +
                ", merged=" + merged +
                ", sharding=" + sharding +
                ", totalSpent=" + totalSpent +
                ", parseSpent=" + parseSpent +
                ", shardingSpent=" + shardingSpent +
                ", executeSpent=" + executeSpent +
                ", hintCondition=" + hintCondition +
                ", pkCondition=" + pkCondition +
                ", indexCondition=" + indexCondition +
                ", fullShardingCondition=" + fullShardingCondition +
                ", partShardingCondition=" + partShardingCondition +
                ", noneShardingCondition=" + noneShardingCondition +
                ", shardingSQLCount=" + shardingSQLCount +
                ", parallelQuery=" + parallelQuery +
                ", updateShardingField=" + updateShardingField +
                ", executeError=" + executeError +
                '}';
    }
}
