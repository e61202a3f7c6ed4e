package kd.bos.mservice.spi.circuitbreaker;

import java.util.concurrent.Callable;

/**
 * 熔断器，用于定义一个熔断器 <br/>
 * 更多的是用于对请求进行合格性的控制
 */
public interface Circuitbreaker extends AutoCloseable{
    
    /**
     * 设置该熔断器的名字,使用后返回一个新的熔断器
     * 本方法返回的都为新值
     */
    public Circuitbreaker withName(String name);

    /**
     * 设置该熔断器的参数，使用后返回一个新的熔断器
     * 大多数时候，一个熔断器需要一些参数,如http的URI请求
     * 本方法返回的都为新值
     */
    public Circuitbreaker withParams(Object... params);
    
    /**
     * 设置内容
     * @param content 该下级对象的内容
     */
    public void setContent(String content);
    
    /**
     * 设置内容
     * @param content 该下级对象的内容
     * @param transacationId 该调用的交易id
     */
    public void setContent(String transacationId, String content);
    
    /**
     * 尝试使用一个熔断器，如果该熔断器没有占满，那么依然返回本熔断器，其内容会有所变化，如果已经占满则会等待 <br/>
     * 具体使用时需要使用者判断该本熔断器的状态，是否为无效，如果本熔断器为无效的使用时候需要十分小心
     * @return 返回的熔断器
     */
    public Circuitbreaker begin();
    
    /**
     * 使用一个执行方法来生成一个内容
     * @param task 一个用于执行的方法
     * @return response 一个用于返回的对象
     */
    public <T> T call(Callable<T> task);
    
    /**
     * 结束流程
     */
    public void end();
    
    /**
     * 实现自动close的接口，不用管
     */
    @Override
    default void close(){
        // Because close() only calls end(), opening the breaker returned by begin() in
        // try-with-resources makes end() run when the block exits, even if call() throws, so a
        // started flow is never left open.
        this.end();
    }
}
