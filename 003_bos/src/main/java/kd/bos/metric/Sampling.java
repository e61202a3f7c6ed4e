package kd.bos.metric;

/**
 * 统计包装函数. 指标一般都会有抽样，而快照就是Sampling获得的某些统计指标。
 */
@FunctionalInterface
public interface Sampling {
    /**
     * 返回当前的统计结果快照对象，如中值、75百分位、99百分位、标准差等统计数据。代表当前的统计学信息。
     * @return  the snapshot结果快照
     */
    Snapshot getSnapshot();
}
