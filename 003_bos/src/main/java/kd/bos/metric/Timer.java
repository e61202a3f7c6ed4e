package kd.bos.metric;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * 耗时。 如果需要监控某段逻辑耗费的时间，这里就是需要的度量类型。
 * 相对于 Meter 的频率，这里监控如API的平均响应时间等。 （注意：只监控方法执行耗时，不监控资源等待耗时。）<br/>
 * <p>
 * 为了方便记录，耗时遵守如下规则：
 * </p>
 * <ul>
 *     <li>预期耗时 较长的处理耗时。MS级耗时单独使用没有监控意义，但用于服务的请求处理时间分布等，则能从统计结果了解服务的运行情况。</li>
 *     <li>
 *         统计时间单位。
 *         <p>
 *             耗时计算使用的时间单位可能不一致（毫秒ms，微秒us，纳秒ns），而度量数据计划使用一个单位体系（ns），为了方便在不同时间单位系统使用，
 *             通过这个工具统计出的耗时，都会按纳秒（ns）的单位存储，能够兼容 ms 的原始精度，也为将纳秒时间单位转换（/1000）到微秒（us）毫秒（ms）提供了基础。
 *         </p>
 *     </li>
 *     <li>使用多个 Timer 进行耗时监控。比如时间复杂度等逻辑上是同一个模块的统计，可以同时使用多个Timer，
 *         以满足对同一个时间包括不同粒度层次的统计分析（如制定不同的超时告警、不同的DashBoard展示等）。
 *     </li>
 * </ul>

 */
public interface Timer extends Metered, Sampling {

    /**
     * 直接添加耗时记录值。也就是不通过计时来添加监控记录值。
     * @param duration  长度值
     * @param unit      长度单位
     */
    void update(long duration, TimeUnit unit);

    /**
     * 当前调用时间记录一次耗时并执行传入的Callable对象。在报告中，这类似于此调用块或函数的持续时间。
     * @param timable 执行实例
     * @return 实例执行结果
     */
    <T> T time(Callable<T> timable);

    /**
     * 同步创建一个计时器并返回一个关闭这个计时器的上下文代理对象. 这个计时器将在上下文 stop()或close() 方法被调用时停止，
     * 注意在 调用stop或close方法之后就无法再累加耗时了。
     * @return 上下文对象
     */
    Context time();

    /**
     * 计时上下文
     */
    interface Context extends Closeable {

        /**
         * Redeclared without a throws clause, so a Context used in try-with-resources needs no
         * IOException handling. Closing ends the timing, and time spent after that is not counted.
         */
        @Override
        void close();

        /**
         * 调用这个方法会将计时器时间累计并返回纳秒计数
         * @return 耗时（纳秒记）
         */
        long stop();
    }



}
