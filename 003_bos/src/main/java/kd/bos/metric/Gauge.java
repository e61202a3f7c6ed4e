package kd.bos.metric;

/**
 * 仪表盘
 * 这是个函数接口，可以通过lambda 表达式来实现。
 * 用来监听动态变化的某个值，如缓存大小等。
 * @param <T>
 */
@FunctionalInterface
public interface Gauge<T> extends Metric {

    /**
     * 获得当前仪表盘的值
     * @return
     */
    T getValue();

}
