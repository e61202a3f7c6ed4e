/*
 * Immutable holder of one message payload, which the dispatcher passes to its handler unchanged.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

// 一条RPC消息：客户端发出的数据，传输时放在请求包中
public class RemoteMsg {

    private final Object data;

    public RemoteMsg(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
