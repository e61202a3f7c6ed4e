/*
 * Base class for the log-chain check endpoints. handle0 calls check(), which loads the log config
 * from LogConfigFactory and passes it to the subclass's check(LogConfig). The result becomes the
 * data of a JSON ApiResponse. Subclasses supply only check(LogConfig), and a subclass may override
 * check() to start from another config.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * A log-chain check on the chain of log.config: code 0 with what it found, or -1 with why it
 * could not run.
 */
abstract class LogHealthHandler extends AbstractHttpHandler {

    /** entries a sample shows */
    static final int SAMPLE_SIZE = 10;

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        // Any exception, whether from loading the config or from the check itself, becomes code
        // -1. String.valueOf turns a null message into the text "null" instead of failing.
        try {
            response.setData(check());
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(String.valueOf(e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    protected Object check() throws Exception {
        return check(LogConfigFactory.getLogConfig());
    }

    protected abstract Object check(LogConfig config) throws Exception;
}
