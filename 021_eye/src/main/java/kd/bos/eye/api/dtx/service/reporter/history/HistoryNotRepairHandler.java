/*
 * Parses the filter with report kind "history" and hands it to HistoryNotRepairDao; the real-time
 * route uses the same DAO with kind "realTime".
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dtx.dao.reporter.history.HistoryNotRepairDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * History report: the transactions still failed (not repaired) in the range.
 */
public class HistoryNotRepairHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // This kind is the only thing that separates it from NoSuccessInfosHandler.
        ReporterSearchParam param = reporterParam(exchange, "history");
        respond(exchange, () -> new HistoryNotRepairDao().getNotRepairInfos(param));
    }
}
