/*
 * Finds a typed service by name or by endpoint.
 */
package kd.bos.mservice.spi.rpc;

// rpc查找服务
public interface MServiceLookup {
    <T> T lookup(Class<T> cls, String serviceName);

    /**
     * By default dataCodecType is ignored and this falls back to lookup.
     */
    default <T> T lookupHttp(Class<T> cls, String serviceName, String dataCodecType) {
        return lookup(cls, serviceName);
    }

    <T> T lookupEndpoint(Class<T> cls, String endpoint);
}
