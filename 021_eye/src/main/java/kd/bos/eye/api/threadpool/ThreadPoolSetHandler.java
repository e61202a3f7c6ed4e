package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/**
 * Changes a thread pool of this node to the posted sizes. The answer is the text "success", or
 * why the change was not made (ThreadPoolSetProxyHandler reports any other text as the node's error).
 */
public class ThreadPoolSetHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String result;
        try {
            result = ThreadPoolStrategyImpl.setThreadPool(ExchangeVueUtils.parseJsonFromPost(exchange, ThreadPoolInfo.class));
        } catch (RuntimeException e) {
            result = String.valueOf(e.getMessage());
        }
        byte[] bytes = (result.isEmpty() ? "success" : result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
