/*
 * Runs each posted message's data through one handler function on a cached pool of dispatcher
 * threads, so postMessage returns at once. When the message is a RemoteMsgPlus, the handler's
 * return value, or the Throwable it threw, is sent back under the message's id through that
 * message's sender. A plain RemoteMsg gets no reply either way.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import kd.bos.algox.flink.enhance.krpc.Dispatcher;
import kd.bos.algox.flink.enhance.krpc.impl.transport.NettyTransport;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

// 在分发线程池中处理消息，不占用netty的IO线程；远程消息的结果或异常回复给发送方
public class DispatcherImpl implements Dispatcher {

    public static final Log log = LogFactory.getLog(DispatcherImpl.class.getSimpleName());

    private final Function<Object, Object> handler;
    private final ExecutorService executor =
            Executors.newCachedThreadPool(new NettyTransport.NettyThreadFactory("krpc-dispatcher"));

    public DispatcherImpl(Function<Object, Object> handler) {
        this.handler = handler;
    }

    @Override
    public void postMessage(RemoteMsg msg) {
        executor.execute(() -> handle(msg));
    }

    private void handle(RemoteMsg msg) {
        // Only a RemoteMsgPlus carries an id and a sender, so only such messages get a reply.
        RemoteMsgPlus remote = msg instanceof RemoteMsgPlus ? (RemoteMsgPlus) msg : null;
        Object result;
        try {
            result = handler.apply(msg.getData());
        } catch (Throwable t) {
            log.error("Dispatcher handle message failed", t);
            if (remote != null) {
                remote.getSender().sendFail(remote.getId(), t);
            }
            // Returning here keeps a failed request from also being answered with a success.
            return;
        }
        if (remote != null) {
            remote.getSender().send(remote.getId(), result);
        }
    }
}
