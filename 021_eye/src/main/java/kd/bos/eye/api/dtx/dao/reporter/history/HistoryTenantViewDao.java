/*
 * Reports history transaction counts per tenant, broken down by account, and can fold them into
 * one row per tenant. getHistoryTenantViewInfos passes the work to ThreadPoolUtils.submit.
 * getHistoryTenantViewInfos0 produces one TenantViewDetailInfo for each selected tenant. Each one
 * holds a map from account id to a CommonInfo, which getHistoryTenantViewInfosByAccount reads with
 * HistorySQL.TENANT_VIEW_SQL in that account's request context. translate then takes such a list
 * and sums each tenant's account map into a TenantViewInfo carrying the tenant id and the totals.
 */
package kd.bos.eye.api.dtx.dao.reporter.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.CommonInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewDetailInfo;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewInfo;
import kd.bos.eye.api.dtx.sql.HistorySQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class HistoryTenantViewDao {

    private static final Log logger = LogFactory.getLog(HistoryTenantViewDao.class);

    public List<TenantViewDetailInfo> getHistoryTenantViewInfos(ReporterSearchParam reporterSearchParam) {
        return ThreadPoolUtils.submit(() -> getHistoryTenantViewInfos0(reporterSearchParam));
    }

    private List<TenantViewDetailInfo> getHistoryTenantViewInfos0(ReporterSearchParam reporterSearchParam) {
        List<TenantViewDetailInfo> tenantViewDetailInfos = new ArrayList<>(10);

        // With a tenant id only that tenant is reported, and the result of getTenantByid is used
        // directly for its id and name.
        if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getTenantId())) {
            TenantInfo tenantInfo = AccountUtils.getTenantByid(reporterSearchParam.getTenantId());
            TenantViewDetailInfo tenantViewDetailInfo = new TenantViewDetailInfo(tenantInfo.getId(), tenantInfo.getName(),
                    getHistoryTenantViewInfosByTenant(tenantInfo, reporterSearchParam));
            tenantViewDetailInfos.add(tenantViewDetailInfo);
            return tenantViewDetailInfos;
        }

        List<TenantInfo> allTenants = AccountUtils.getAllTenantsByCurrentEnv();

        for (TenantInfo tenantInfo : allTenants) {
            TenantViewDetailInfo tenantViewDetailInfo = new TenantViewDetailInfo(tenantInfo.getId(), tenantInfo.getName(),
                    getHistoryTenantViewInfosByTenant(tenantInfo, reporterSearchParam));
            tenantViewDetailInfos.add(tenantViewDetailInfo);
        }

        return tenantViewDetailInfos;
    }


    private Map<String, CommonInfo> getHistoryTenantViewInfosByTenant(TenantInfo tenantInfo,
                                                                      ReporterSearchParam reporterSearchParam) {
        //租户层面的查询，对应账套展示成过滤条件
        Map<String, CommonInfo> totalResultMap = new HashMap<>(16);

        // The single account is built from the search parameter's tenant and account ids, and the
        // map gets only that one key.
        if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getAccountId())) {
            Account account = new Account();
            account.setAccountId(reporterSearchParam.getAccountId());
            account.setTenantId(reporterSearchParam.getTenantId());
            totalResultMap.put(account.getAccountId(), getHistoryTenantViewInfosByAccount(account, reporterSearchParam));
            return totalResultMap;
        }

        List<Account> allAccount = AccountUtils.getAllAccounts(tenantInfo.getId());

        for (Account account : allAccount) {
            // An account whose query failed still gets a key, mapped to null.
            totalResultMap.put(account.getAccountId(), getHistoryTenantViewInfosByAccount(account, reporterSearchParam));
        }

        return totalResultMap;
    }

    private CommonInfo getHistoryTenantViewInfosByAccount(Account account,
                                                          ReporterSearchParam reporterSearchParam) {
        // Created before the query so that the callback can fill it. An account whose query
        // returns no rows yields this object with its initial counts.
        CommonInfo commonInfo = new CommonInfo();
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            Map<String, Object> tenantViewSqlAndParams = HistorySQL.TENANT_VIEW_SQL.getCompleteSql(reporterSearchParam);

            DB.query(DBRoute.of("sys"), (String) tenantViewSqlAndParams.get("sql"),
                    (Object[]) tenantViewSqlAndParams.get("params"), rs -> {
                        while (rs.next()) {
                            // Values are set, not added, so if the query returns several rows, the
                            // last row's counts are the ones kept.
                            commonInfo.setTotal(rs.getInt("totals"));
                            commonInfo.setSuccess(rs.getInt("successes"));
                            commonInfo.setException(rs.getInt("exceptions"));
                            commonInfo.setRollback(rs.getInt("rollbacks"));
                            commonInfo.setAutoRepair(rs.getInt("autoRepairs"));
                            commonInfo.setManualRepair(rs.getInt("manualRepairs"));
                            commonInfo.setNotRepair(rs.getInt("notRepairs"));
                        }

                        return null;
                    });

            return commonInfo;

        } catch (Exception e) {
            logger.error("Getting history tenant view info by account. Error: ", e);
        }

        // Reached only after a failure was logged. The null is stored in the map and skipped by
        // totalAccountResult.
        return null;
    }

    /**
     * Only the tenant id and the summed counts are copied; the tenant name held in the detail is
     * not carried over.
     */
    public List<TenantViewInfo> translate(List<TenantViewDetailInfo> tenantViewDetailInfos) {
        List<TenantViewInfo> tenantViewInfos = new ArrayList<>(10);

        for (TenantViewDetailInfo tenantViewDetailInfo : tenantViewDetailInfos) {
            TenantViewInfo tenantViewInfo = new TenantViewInfo();
            tenantViewInfo.setTenantId(tenantViewDetailInfo.getTenantId());
            totalAccountResult(tenantViewDetailInfo.getResultMap(), tenantViewInfo);
            tenantViewInfos.add(tenantViewInfo);
        }

        return tenantViewInfos;
    }

    private void totalAccountResult(Map<String, CommonInfo> resultMap, TenantViewInfo tenantViewInfo) {
        int total = 0;
        int success = 0;
        int rollback = 0;
        int exception = 0;
        int autoRepair = 0;
        int manualRepair = 0;
        int notRepair = 0;

        // Each counter sums over accounts; for example, accounts with success 2 and 7 give success
        // 9. Null entries from failed accounts add nothing.
        for (CommonInfo commonInfo : resultMap.values()) {
            if (commonInfo == null) {
                continue;
            }

            total += commonInfo.getTotal();
            success += commonInfo.getSuccess();
            rollback += commonInfo.getRollback();
            exception += commonInfo.getException();
            autoRepair += commonInfo.getAutoRepair();
            manualRepair += commonInfo.getManualRepair();
            notRepair += commonInfo.getNotRepair();
        }

        // An empty map leaves every counter at zero.
        tenantViewInfo.setMultiField(total, success, rollback, exception, autoRepair, manualRepair, notRepair);
    }

}
