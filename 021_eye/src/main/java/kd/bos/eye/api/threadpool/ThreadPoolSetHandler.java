/*
 * Applies the posted pool sizes through ThreadPoolStrategyImpl.setThreadPool and always answers
 * plain text with status 202. An empty result becomes "success", and any other returned text is
 * passed back unchanged.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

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
            // A parse or apply failure is turned into its message rather than an error status, so
            // callers must read the text to tell success from refusal.
            result = String.valueOf(e.getMessage());
        }
        write(result.isEmpty() ? "success" : result, "text/plain; charset=UTF-8", 202, exchange);
    }
}
