/*
 * Builds one overview of history transaction counts summed over all scenes. getOverViewInfo first
 * seeds a map from scene id to SceneViewInfo using SceneInfosDao. It then lets HistorySceneViewDao
 * add each account's per-scene counts into that same map, and finally totals the map's entries
 * into an OverViewInfo. The seeding must come first because the scene view query looks up each
 * result row's scene id in the map.
 */
package kd.bos.eye.api.dtx.dao.reporter.history;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.reporter.SceneInfosDao;
import kd.bos.eye.api.dtx.entity.reporter.OverViewInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.SceneInfo;
import kd.bos.eye.api.dtx.entity.reporter.SceneViewInfo;

public class HistoryOverViewDao {

    public OverViewInfo getOverViewInfo(ReporterSearchParam reporterSearchParam) {
        HistorySceneViewDao historySceneViewDao = new HistorySceneViewDao();
        Map<String, SceneViewInfo> sceneViewInfoMap = getAllSceneViewInfos();
        // The return value is not used; the counts are read back from the map that was passed in.
        historySceneViewDao.getHistorySceneViewInfos(reporterSearchParam, sceneViewInfoMap);
        return totalSceneResult(sceneViewInfoMap);
    }


    private Map<String, SceneViewInfo> getAllSceneViewInfos() {
        Map<String, SceneViewInfo> sceneViewInfoMap = new HashMap<>(16);
        SceneInfosDao sceneInfosDao = new SceneInfosDao();
        List<SceneInfo> sceneInfos = sceneInfosDao.getScenesInfos();

        for (SceneInfo sceneInfo : sceneInfos) {
            // Entries are keyed by scene id, so a repeated id replaces the earlier entry.
            sceneViewInfoMap.put(sceneInfo.getId(), new SceneViewInfo(sceneInfo.getId(),
                    sceneInfo.getCode(), sceneInfo.getName()));
        }

        return sceneViewInfoMap;
    }

    private OverViewInfo totalSceneResult(Map<String, SceneViewInfo> sceneViewInfoMap) {

        int total = 0;
        int success = 0;
        int rollback = 0;
        int exception = 0;
        int autoRepair = 0;
        int manualRepair = 0;
        int notRepair = 0;

        // Each counter is the plain sum over scenes; for example, scenes with totals 4 and 6 give
        // a total of 10. Null entries are skipped.
        for (SceneViewInfo sceneViewInfo : sceneViewInfoMap.values()) {
            if (sceneViewInfo == null) {
                continue;
            }

            total += sceneViewInfo.getTotal();
            success += sceneViewInfo.getSuccess();
            rollback += sceneViewInfo.getRollback();
            exception += sceneViewInfo.getException();
            autoRepair += sceneViewInfo.getAutoRepair();
            manualRepair += sceneViewInfo.getManualRepair();
            notRepair += sceneViewInfo.getNotRepair();
        }

        return new OverViewInfo(total, success, rollback, exception, autoRepair, manualRepair, notRepair);
    }

}
