package kd.sdk.kingscript.debug;

import kd.sdk.kingscript.config.ConfigurableItem;

/**
 * <p>
 * 用于实现在调试时通过cdp设置线程上下文
 * </p>
 *
 */
@ConfigurableItem(desc = "线程上下文恢复器")
public interface DebugThreadLocalRestorer<T> {

    /**
     * 获取当前线程上下文
     */
    T get();

    /**
     * 设置当前线程上下文
     */
    void debugSet(T v);

    /**
     * 清除上下文
     */
    void debugRemove();
}
