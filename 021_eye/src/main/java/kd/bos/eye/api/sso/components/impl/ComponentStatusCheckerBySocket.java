/*
 * Reports a component as reachable when a TCP connection to its address succeeds within 3 seconds.
 */
package kd.bos.eye.api.sso.components.impl;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 组件状态检查: 能在 3 秒内建立 TCP 连接即为 "ok", 否则返回异常信息
 */
public class ComponentStatusCheckerBySocket {

    private static final int TIMEOUT_MILLIS = 3000;

    public String check(String type, String ip, int port) {
        // The socket is closed as soon as the connection test ends, whatever the outcome.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MILLIS);
            return "ok";
        } catch (Exception e) {
            // type is only used to label the failure text; any exception, including a timeout,
            // yields this text instead of "ok".
            return type + " " + ip + ":" + port + " connect failed: " + e.getMessage();
        }
    }
}
