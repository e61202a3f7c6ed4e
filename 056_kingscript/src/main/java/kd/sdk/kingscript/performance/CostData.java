/*
 * Keeps a running count, total, minimum and maximum of cost durations for one type, fed by single
 * Costs or merged from another CostData.
 */
package kd.sdk.kingscript.performance;

public final class CostData {

    private final String type;
    private int times;
    private long totalCost;
    /**
     * Starts at Long.MAX_VALUE so the first sample always becomes the minimum; with no samples,
     * getMinCost returns this value.
     */
    private long minCost = Long.MAX_VALUE;
    private long maxCost;

    public CostData(String type) {
        this.type = type;
    }

    /**
     * Adds counts and totals and keeps the lower min and higher max. For example, {2 calls, 10 ms,
     * min 3, max 7} merged with {1, 4, 4, 4} gives 3 calls, 14 ms, min 3, max 7.
     */
    public void aggregate(CostData cd) {
        this.times += cd.times;
        this.totalCost += cd.totalCost;
        if (cd.maxCost > maxCost) {
            maxCost = cd.maxCost;
        }
        if (cd.minCost < minCost) {
            minCost = cd.minCost;
        }
    }

    public void aggregate(Cost cost) {
        times++;
        long ts = cost.getCost();
        totalCost += ts;
        if (ts > maxCost) {
            maxCost = ts;
        }
        if (ts < minCost) {
            minCost = ts;
        }
    }

    public String getType() {
        return type;
    }

    public int getTimes() {
        return times;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public long getMinCost() {
        return minCost;
    }

    public long getTotalCost() {
        return totalCost;
    }

    public String toString() {
        return "{type=" + type + ", times=" + times + ", cost=" + totalCost + '}';
    }
}
