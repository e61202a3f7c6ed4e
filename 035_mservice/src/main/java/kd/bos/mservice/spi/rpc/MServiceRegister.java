/*
 * Records consumers and services against endpoints.
 */
package kd.bos.mservice.spi.rpc;

// rpc服务注册
public interface MServiceRegister {
    void registerConsumer(String consumer, String endpoint);

    void registerService(String serviceName, String endpoint);

    /**
     * HTTP is unsupported unless an implementation overrides this.
     */
    default boolean supportHttp() {
        return false;
    }
}
