/*
 * Answers the tenant report by loading per-account details and merging them with the DAO's
 * translate; the real-time route calls tenantViews as well.
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import java.util.List;
import kd.bos.eye.api.dtx.dao.reporter.history.HistoryTenantViewDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewDetailInfo;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewInfo;
import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * History report: the counts of each tenant in the range.
 */
public class HistoryTenantViewHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ReporterSearchParam param = reporterParam(exchange, "history");
        respond(exchange, () -> tenantViews(param));
    }

    /**
     * One DAO instance serves both calls; null passes through when the DAO yields no details,
     * instead of an empty list, so callers must accept a null answer.
     */
    public static List<TenantViewInfo> tenantViews(ReporterSearchParam param) {
        HistoryTenantViewDao dao = new HistoryTenantViewDao();
        List<TenantViewDetailInfo> details = dao.getHistoryTenantViewInfos(param);
        return details == null ? null : dao.translate(details);
    }
}
