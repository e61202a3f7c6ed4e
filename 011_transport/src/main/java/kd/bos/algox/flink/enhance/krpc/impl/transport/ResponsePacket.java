/*
 * Serializable reply built by one of two factories: success sets ok and the result, while fail
 * leaves ok false and sets the error.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.Serializable;

// 响应包：与请求包同id，带结果或异常
public class ResponsePacket implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * False by default, so a packet from fail reads as failed without setting this; check isOk
     * before choosing getResponse or getError.
     */
    private boolean ok;
    private Object response;
    private Throwable error;

    public static ResponsePacket success(String id, Object result) {
        ResponsePacket packet = new ResponsePacket();
        packet.id = id;
        packet.ok = true;
        packet.response = result;
        return packet;
    }

    public static ResponsePacket fail(String id, Throwable throwable) {
        ResponsePacket packet = new ResponsePacket();
        packet.id = id;
        // response stays null here; the id is kept so the failure still reaches whoever waits on
        // that request id.
        packet.error = throwable;
        return packet;
    }

    public String getId() {
        return id;
    }

    public boolean isOk() {
        return ok;
    }

    public Object getResponse() {
        return response;
    }

    public Throwable getError() {
        return error;
    }
}
