package kd.bos.metric;

/**
 * 计数器。
 * 这是个函数接口，可以通过lambda 表达式来实现。
 * 用来监听数字数量。
 */
@FunctionalInterface
public interface Counting {

    /**
     * 返回当前的计数值
     * @return
     */
    long getCount();

}
