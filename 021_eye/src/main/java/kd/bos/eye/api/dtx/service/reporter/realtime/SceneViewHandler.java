/*
 * Reuses HistorySceneViewHandler.sceneViews, so both scene reports share the same two-step build;
 * only the report kind "realTime" on the filter differs.
 */
package kd.bos.eye.api.dtx.service.reporter.realtime;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.service.DtxHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistorySceneViewHandler;

/**
 * Real-time report: the counts of each scene.
 */
public class SceneViewHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ReporterSearchParam param = reporterParam(exchange, "realTime");
        respond(exchange, () -> HistorySceneViewHandler.sceneViews(param));
    }
}
