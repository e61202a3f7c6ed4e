/*
 * Dubbo SPI extension point that supplies the metric dictionary as a list of UnifiedMetrics.
 */
package kd.bos.eye.api.unifiedmetrics;

import com.alibaba.dubbo.common.extension.SPI;

import java.util.List;

import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;

/**
 * @Description: 指标字典服务提供
 */
@SPI
public interface MetricMetaReader {

    List<UnifiedMetrics> provide();

}
