/*
 * Serializable request that carries a message's data together with a new id.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

// 请求包：id用来把响应对应到等待中的回调
public class RequestPacket implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Shared by every packet in the JVM, so ids are unique only within this process and run 1, 2,
     * 3 and so on.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    private String id;
    private Object requestData;

    public static RequestPacket newRequest(RemoteMsg msg) {
        RequestPacket packet = new RequestPacket();
        // incrementAndGet makes the first id 1, and two threads never get the same number.
        packet.id = String.valueOf(SEQ.incrementAndGet());
        packet.requestData = msg.getData();
        return packet;
    }

    public String getId() {
        return id;
    }

    public Object getRequestData() {
        return requestData;
    }
}
