/*
 * Adds the request id and the sender a reply must go back through; DispatcherImpl checks for this
 * type to decide whether to reply at all.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import kd.bos.algox.flink.enhance.krpc.impl.transport.ServerSender;

// 服务端收到的消息：请求包的id和用来回复的发送者
public class RemoteMsgPlus extends RemoteMsg {

    private final String id;
    private final ServerSender sender;

    public RemoteMsgPlus(String id, Object requestData, ServerSender sender) {
        super(requestData);
        this.id = id;
        this.sender = sender;
    }

    public String getId() {
        return id;
    }

    public ServerSender getSender() {
        return sender;
    }
}
