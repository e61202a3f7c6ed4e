/*
 * Holds the flow-control-only settings on top of RuleVo's common fields, for the flow rule page.
 */
package kd.bos.eye.api.armor.vo;

/**
 * 流控规则, 字段同armor的FlowRule(节点按FlowRule解析), 未填的字段取FlowRule的默认值
 */
public class FlowRuleVo extends RuleVo {

    /**
     * These fields are boxed, so a value the page leaves out stays null instead of becoming 0.
     */
    private Integer strategy;
    /**
     * Kept as a plain string; no check is made here that it names an existing resource.
     */
    private String refResource;
    private Integer controlBehavior;
    private Integer warmUpPeriodSec;
    private Integer maxQueueingTimeMs;

    public Integer getStrategy() {
        return strategy;
    }

    public void setStrategy(Integer strategy) {
        this.strategy = strategy;
    }

    public String getRefResource() {
        return refResource;
    }

    public void setRefResource(String refResource) {
        this.refResource = refResource;
    }

    public Integer getControlBehavior() {
        return controlBehavior;
    }

    public void setControlBehavior(Integer controlBehavior) {
        this.controlBehavior = controlBehavior;
    }

    public Integer getWarmUpPeriodSec() {
        return warmUpPeriodSec;
    }

    public void setWarmUpPeriodSec(Integer warmUpPeriodSec) {
        this.warmUpPeriodSec = warmUpPeriodSec;
    }

    public Integer getMaxQueueingTimeMs() {
        return maxQueueingTimeMs;
    }

    public void setMaxQueueingTimeMs(Integer maxQueueingTimeMs) {
        this.maxQueueingTimeMs = maxQueueingTimeMs;
    }
}
