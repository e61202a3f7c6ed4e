/*
 * Answers the real-time not-repaired list through the same DAO as the history route; the only
 * difference is the report kind "realTime" set on the filter.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dtx.dao.reporter.history.HistoryNotRepairDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;

/**
 * Real-time report: the transactions still failed (not repaired).
 */
public class NoSuccessInfosHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ReporterSearchParam param = reporterParam(exchange, "realTime");
        respond(exchange, () -> new HistoryNotRepairDao().getNotRepairInfos(param));
    }
}
