/*
 * Adds history transaction counts per scene into a map the caller supplies, keyed by scene id. The
 * search parameter decides whether one tenant or every tenant is covered, and one account or every
 * account. getHistorySceneViewInfos passes the work to ThreadPoolUtils.submit;
 * getHistorySceneViewInfos0 picks the tenants and getHistorySceneViewInfosByTenant picks the
 * accounts. getHistorySceneViewInfosByAccount runs HistorySQL.SCENE_VIEW_SQL in that account's
 * request context and adds each row into the shared map. The map is changed in place and is also
 * what gets returned, so the caller must fill it in advance with every scene id the query can
 * return.
 */
package kd.bos.eye.api.dtx.dao.reporter.history;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.SceneViewInfo;
import kd.bos.eye.api.dtx.sql.HistorySQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class HistorySceneViewDao {

    private static final Log logger = LogFactory.getLog(HistorySceneViewDao.class);

    /**
     * Returns whatever ThreadPoolUtils.submit returns for the work; the work itself returns the
     * same map object it was given.
     */
    public Map<String, SceneViewInfo> getHistorySceneViewInfos(ReporterSearchParam reporterSearchParam,
                                                               Map<String, SceneViewInfo> sceneViewInfoMap) {
        return ThreadPoolUtils.submit(
                () -> getHistorySceneViewInfos0(reporterSearchParam, sceneViewInfoMap));
    }

    private Map<String, SceneViewInfo> getHistorySceneViewInfos0(ReporterSearchParam reporterSearchParam,
                                                                 Map<String, SceneViewInfo> sceneViewInfoMap) {

        // With a tenant id only that tenant is read; without one, all tenants of the current
        // environment are read.
        if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getTenantId())) {
            TenantInfo tenantInfo = AccountUtils.getTenantByid(reporterSearchParam.getTenantId());
            getHistorySceneViewInfosByTenant(tenantInfo, reporterSearchParam, sceneViewInfoMap);
            return sceneViewInfoMap;
        }

        List<TenantInfo> allTenants = AccountUtils.getAllTenantsByCurrentEnv();

        for (TenantInfo tenantInfo : allTenants) {
            getHistorySceneViewInfosByTenant(tenantInfo, reporterSearchParam, sceneViewInfoMap);
        }

        return sceneViewInfoMap;
    }


    private void getHistorySceneViewInfosByTenant(TenantInfo tenantInfo,
                                                  ReporterSearchParam reporterSearchParam,
                                                  Map<String, SceneViewInfo> sceneViewInfoMap) {
        // An explicit account id restricts the query to one Account, built from the search
        // parameter's tenant and account ids.
        if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getAccountId())) {
            Account account = new Account();
            account.setAccountId(reporterSearchParam.getAccountId());
            account.setTenantId(reporterSearchParam.getTenantId());
            getHistorySceneViewInfosByAccount(account, reporterSearchParam, sceneViewInfoMap);

            return;
        }

        List<Account> allAccount = AccountUtils.getAllAccounts(tenantInfo.getId());

        for (Account account : allAccount) {
            getHistorySceneViewInfosByAccount(account, reporterSearchParam, sceneViewInfoMap);
        }
    }


    private void getHistorySceneViewInfosByAccount(Account account,
                                                   ReporterSearchParam reporterSearchParam,
                                                   Map<String, SceneViewInfo> sceneViewInfoMap) {
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            // The same search parameter shapes the SQL for every account, so each account is
            // filtered the same way.
            Map<String, Object> sceneViewSqlAndParams = HistorySQL.SCENE_VIEW_SQL.getCompleteSql(reporterSearchParam);

            DB.query(DBRoute.of("sys"), (String) sceneViewSqlAndParams.get("sql"),
                    (Object[]) sceneViewSqlAndParams.get("params"), rs -> {
                        while (rs.next()) {
                            // Each row's counts are added to the map entry for that row's scene id.
                            String sceneId = rs.getString("sceneId");
                            // No entry is created here, so the scene id must already be a key in
                            // the map.
                            SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(sceneId);
                            // Counts accumulate across accounts and tenants. For example, totals
                            // of 3 from one account and 5 from another leave the scene's total at
                            // 8.
                            sceneViewInfo.setTotal(sceneViewInfo.getTotal() + rs.getInt("totals"));
                            sceneViewInfo.setSuccess(sceneViewInfo.getSuccess() + rs.getInt("successes"));
                            sceneViewInfo.setException(sceneViewInfo.getException() + rs.getInt("exceptions"));
                            sceneViewInfo.setRollback(sceneViewInfo.getRollback() + rs.getInt("rollbacks"));
                            sceneViewInfo.setAutoRepair(sceneViewInfo.getAutoRepair() + rs.getInt("autoRepairs"));
                            sceneViewInfo.setManualRepair(sceneViewInfo.getManualRepair() + rs.getInt("manualRepairs"));
                            sceneViewInfo.setNotRepair(sceneViewInfo.getNotRepair() + rs.getInt("notRepairs"));
                        }

                        // The callback's result is unused because the data goes into the map.
                        return null;
                    });

        } catch (Exception e) {
            // A failing account is logged and skipped; counts already added from its earlier rows
            // stay in the map.
            logger.error("Getting dtx history sceneView infos by account. Error: ", e);
        }
    }

}
