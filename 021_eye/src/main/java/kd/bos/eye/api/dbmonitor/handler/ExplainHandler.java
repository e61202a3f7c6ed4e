/*
 * Loads the login for the body's address, then runs the SPI's default extension; the returned
 * JSONArray becomes the reply's data. The executor is not chosen by database type here.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;
import kd.bos.eye.api.dbmonitor.service.SqlExplainExecutor;

/**
 * The plan of the body's SQL on the monitored database at its address (schema: the database).
 */
public class ExplainHandler extends DbMonitorHandler<ExplainParam> {

    public ExplainHandler() {
        super(ExplainParam.class);
    }

    @Override
    protected Object execute(HttpExchange exchange, ExplainParam param) {
        return ExtensionLoader.getExtensionLoader(SqlExplainExecutor.class).getDefaultExtension().explain(withLogin(param));
    }
}
