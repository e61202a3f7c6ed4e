/*
 * Client side of the transport: call connect first, then tell for one-way messages or ask with a
 * Call that later gets onSuccess or onFail.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

public interface Client {

    void connect() throws InterruptedException;

    // 发送消息，不关心结果
    void tell(RemoteMsg param);

    // 发送消息，结果回调call
    void ask(RemoteMsg param, Call call);

    void close();

    interface Call {

        void onSuccess(Object result);

        void onFail(Throwable throwable);

    }
}
