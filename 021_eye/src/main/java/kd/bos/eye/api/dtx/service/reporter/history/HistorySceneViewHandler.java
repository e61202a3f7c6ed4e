/*
 * Builds the scene report in two steps: an entry for every scene from SceneInfosDao, then
 * HistorySceneViewDao fills counts into those entries in place. The real-time route reuses
 * sceneViews with its own report kind.
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.eye.api.dtx.dao.reporter.SceneInfosDao;
import kd.bos.eye.api.dtx.dao.reporter.history.HistorySceneViewDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.SceneInfo;
import kd.bos.eye.api.dtx.entity.reporter.SceneViewInfo;
import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * History report: the counts of each scene in the range.
 */
public class HistorySceneViewHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ReporterSearchParam param = reporterParam(exchange, "history");
        respond(exchange, () -> sceneViews(param));
    }

    /**
     * One entry per known scene (zero counts when it has no transactions), filled by the query.
     */
    public static Collection<SceneViewInfo> sceneViews(ReporterSearchParam param) {
        // Keyed by scene id; insertion order keeps the scenes in the order SceneInfosDao returned
        // them.
        Map<String, SceneViewInfo> map = new LinkedHashMap<>(16);
        List<SceneInfo> scenes = new SceneInfosDao().getScenesInfos();
        // A null list leaves the map empty, and the DAO still runs on it.
        if (scenes != null) {
            for (SceneInfo scene : scenes) {
                // When two scenes share an id, only the last one is kept.
                map.put(scene.getId(), new SceneViewInfo(scene.getId(), scene.getCode(), scene.getName()));
            }
        }
        new HistorySceneViewDao().getHistorySceneViewInfos(param, map);
        return map.values();
    }
}
