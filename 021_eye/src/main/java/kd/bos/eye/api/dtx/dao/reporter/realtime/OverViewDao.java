/*
 * Stateless. Each call builds a new HistoryOverViewDao and returns its result unchanged, so the
 * range in the parameter alone decides what is counted.
 */
package kd.bos.eye.api.dtx.dao.reporter.realtime;

import kd.bos.eye.api.dtx.dao.reporter.history.HistoryOverViewDao;
import kd.bos.eye.api.dtx.entity.reporter.OverViewInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;

/**
 * The overview of the transactions in the parameter's range (the dashboard asks for today's). The
 * transactions are kept in one set of tables, so this sums the same per-scene counts as the
 * history overview.
 */
public class OverViewDao {

    public OverViewInfo getOverViewInfo(ReporterSearchParam reporterSearchParam) {
        return new HistoryOverViewDao().getOverViewInfo(reporterSearchParam);
    }
}
