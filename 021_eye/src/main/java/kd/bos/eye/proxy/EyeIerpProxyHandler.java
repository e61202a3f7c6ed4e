/*
 * Relays a request to the host monitor port of the node this process runs on and returns the
 * reply. handle delegates to handle0, which rewrites the path, sends a GET carrying the shared
 * proxy header, and writes the cleaned body as JSON or, on failure, the cleaned exception message
 * as HTML, closing the exchange afterwards.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeHttpClients;

/**
 * 将请求转发到本节点所在主机的监控端口
 */
public class EyeIerpProxyHandler extends AbstractHttpHandler {

    private static final String PLACEHOLDER = "/cyh/";

    /**
     * 读取超时时间
     */
    private static final int readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        handle0(exchange);
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();

        int pos = reqPath.indexOf(PLACEHOLDER);


        EyeNodeInfo info = EyeConfig.getNodeInfo();
        reqPath = "http://" + info.getIp() + ":" + info.getHostMonitorPort() + "/" + reqPath.substring(pos + PLACEHOLDER.length());

        try {
            HashMap<String, String> proxyHeader = new HashMap<String, String>();

            proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            // 参数设置了连接超时时间、读取超时时间
            String response = EyeHttpClients.get(reqPath, proxyHeader, 5000, readtimeout * 1000);
            response = cleanXSSResponse(response);
            writeJson(response, exchange);
        } catch (Exception e) {
            String msg = cleanXSSResponse(e.getMessage());
            writeHtml(msg, exchange);
        }
        exchange.close();
    }

}
