/*
 * Dubbo SPI extension point that turns a query condition into chart data.
 */
package kd.bos.eye.spi;

import com.alibaba.dubbo.common.extension.SPI;

@SPI
public interface MetricQueryService {
    BaseChartData query(QueryCondition cond);
}
