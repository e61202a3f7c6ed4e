/*
 * Reply path used by DispatcherImpl: send for a result, sendFail for a thrown error, both keyed by
 * the request id.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

// 服务端按请求id回复客户端
public interface ServerSender {

    void send(String id, Object result);

    void sendFail(String id, Throwable throwable);

}
