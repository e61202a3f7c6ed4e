/*
 * Parses the filter with report kind "realTime" and answers OverViewDao's counts; unlike the other
 * real-time routes, it does not reuse a history handler's code.
 */
package kd.bos.eye.api.dtx.service.reporter.realtime;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dtx.dao.reporter.realtime.OverViewDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * Real-time report: the counts of all scenes.
 */
public class OverViewHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ReporterSearchParam param = reporterParam(exchange, "realTime");
        respond(exchange, () -> new OverViewDao().getOverViewInfo(param));
    }
}
