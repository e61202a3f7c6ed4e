/*
 * Names how an alarm metric is aggregated; each constant's description is the same text as its
 * name, for example Sum gives "Sum".
 */
package kd.bos.eye.api.alarm.config.metric;

/**
 * 设置告警的计算方式
 */
public enum MetricStatistic {

    /**
     * 出现的频率
     */
    Count("Count"),
    /**
     * 平均
     */
    Average("Average"),

    /**
     * 求和
     */

    Sum("Sum"),

    /**
     * 最小
     */

    Min("Min"),
    /**
     * 最大
     */
    Max("Max");



    private String _desc;
    MetricStatistic(String desc) {
        this._desc = desc;
    }


    public String getDesc() {
        return this._desc;
    }

}
