package kd.bos.metric;

import com.codahale.metrics.RatioGauge;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

/**
 * 用于计算JVM总内存使用百分比。
 */
public class MemoryUsagePercentRatio extends RatioGauge {
    private final MemoryMXBean mxBean;

    public MemoryUsagePercentRatio() {
        this(ManagementFactory.getMemoryMXBean());
    }

    public MemoryUsagePercentRatio(MemoryMXBean mxBean) {
        this.mxBean = mxBean;
    }

    @Override
    protected Ratio getRatio() {
        // Heap and non-heap are summed on both sides to give total JVM memory. For example, 300 MB
        // used of 1000 MB max gives 0.3.
        // When the non-heap max is undefined (-1), its committed size is used instead.
        long nonHeapMax = mxBean.getNonHeapMemoryUsage().getMax();
        if (nonHeapMax < 0) {
            nonHeapMax = mxBean.getNonHeapMemoryUsage().getCommitted();
        }
        return Ratio.of(mxBean.getHeapMemoryUsage().getUsed() + mxBean.getNonHeapMemoryUsage().getUsed(),
                mxBean.getHeapMemoryUsage().getMax() + nonHeapMax);
    }

}
