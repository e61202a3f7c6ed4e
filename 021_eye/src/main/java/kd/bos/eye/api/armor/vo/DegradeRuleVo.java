/*
 * Holds the degrade-only settings on top of RuleVo's common fields, for the degrade rule page.
 */
package kd.bos.eye.api.armor.vo;

/**
 * 降级规则, 字段同armor的DegradeRule(节点按DegradeRule解析), 未填的字段取DegradeRule的默认值
 */
public class DegradeRuleVo extends RuleVo {

    /**
     * All four fields are boxed, so a field the page did not send stays null, unlike a primitive,
     * which would read as 0.
     */
    private Integer timeWindow;
    private Integer minRequestAmount;
    private Double slowRatioThreshold;
    private Integer statIntervalMs;

    public Integer getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(Integer timeWindow) {
        this.timeWindow = timeWindow;
    }

    public Integer getMinRequestAmount() {
        return minRequestAmount;
    }

    public void setMinRequestAmount(Integer minRequestAmount) {
        this.minRequestAmount = minRequestAmount;
    }

    public Double getSlowRatioThreshold() {
        return slowRatioThreshold;
    }

    public void setSlowRatioThreshold(Double slowRatioThreshold) {
        this.slowRatioThreshold = slowRatioThreshold;
    }

    public Integer getStatIntervalMs() {
        return statIntervalMs;
    }

    public void setStatIntervalMs(Integer statIntervalMs) {
        this.statIntervalMs = statIntervalMs;
    }
}
