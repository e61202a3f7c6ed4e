/*
 * Gives the client address for op logs, preferring the proxy header over the socket peer.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.util.StringUtils;

/**
 * 操作日志工具
 */
public class OpLogUtil {

    /**
     * 客户端地址: 代理转发时取 X-Forwarded-For 的第一个地址, 否则取连接的对端地址
     */
    public static String getRemoteHost(HttpExchange exchange) {
        String forwarded = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
        if (StringUtils.isNotEmpty(forwarded)) {
            // Example: the header value "client, proxy" gives "client", with surrounding spaces
            // trimmed.
            return forwarded.split(",")[0].trim();
        }
        if (exchange.getRemoteAddress() == null || exchange.getRemoteAddress().getAddress() == null) {
            // With no resolved peer the address is an empty string, which the op log writes as a
            // blank.
            return "";
        }
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }
}
