/*
 * Gives every DTX route one way to read its filter from the POST body and tag it with the route's
 * report kind; subclasses implement handle0 and pass their work to respond.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.httpserver.QueryHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;

/**
 * Base of the DTX report routes (see QueryHttpHandler), with their report filter.
 */
public abstract class DtxHandler extends QueryHttpHandler {

    /**
     * The JSON body as a report filter; an empty body filters nothing.
     */
    protected static ReporterSearchParam reporterParam(HttpExchange exchange, String reporterType) throws IOException {
        ReporterSearchParam param = ExchangeVueUtils.parseJsonFromPost(exchange, ReporterSearchParam.class);
        if (param == null) {
            param = new ReporterSearchParam();
        }
        // Set after parsing, so the route's kind overrides any reporterType in the body.
        param.setReporterType(reporterType);
        return param;
    }
}
