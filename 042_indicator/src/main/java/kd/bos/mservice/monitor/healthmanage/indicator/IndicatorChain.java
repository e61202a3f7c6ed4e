/*
 * Exposes the shared indicator registry as a read-only name-to-indicator view, plus a touch hook
 * that checks each indicator.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.Map;

import kd.bos.mservice.monitor.items.Indicator;

public interface IndicatorChain {

    static IndicatorChain getInstance() {
        return IndicatorChainImpl.getInstance();
    }

    Map<String, Indicator> getIndicators();

    /**
     * 任务触发器检查指标的状况
     */
    public void touch();

}
