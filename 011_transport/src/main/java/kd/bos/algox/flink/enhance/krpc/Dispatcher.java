/*
 * Single entry point through which received messages are handed on for handling.
 */
package kd.bos.algox.flink.enhance.krpc;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

// 接收远程或本地消息并分发处理
public interface Dispatcher {

    void postMessage(RemoteMsg msg);

}
