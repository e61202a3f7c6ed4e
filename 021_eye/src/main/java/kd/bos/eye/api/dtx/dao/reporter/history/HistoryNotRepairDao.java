/*
 * Lists history transactions that were not repaired, reading xid, status and scene name from each
 * account's sys database. getNotRepairInfos passes getNotRepairInfos0 to ThreadPoolUtils.submit.
 * That method narrows to one tenant when the search parameter names one and otherwise walks every
 * tenant. getNotRepairInfosByTenant likewise narrows to one account or walks the tenant's
 * accounts. Each account is queried inside its own request context, using SQL and parameters that
 * HistorySQL.NOT_REPAIR_SQL builds from the same search parameter, and the per-account lists are
 * concatenated.
 */
package kd.bos.eye.api.dtx.dao.reporter.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.NoSuccessInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.sql.HistorySQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class HistoryNotRepairDao {

    private static final Log logger = LogFactory.getLog(HistoryNotRepairDao.class);

    public List<NoSuccessInfo> getNotRepairInfos(ReporterSearchParam reporterSearchParam) {
        return ThreadPoolUtils.submit(() -> getNotRepairInfos0(reporterSearchParam));
    }


    private List<NoSuccessInfo> getNotRepairInfos0(ReporterSearchParam reporterSearchParam) {
        List<NoSuccessInfo> notRepairInfos = new ArrayList<>(10);

        // A null parameter or an empty tenant id means every tenant of the current environment is
        // searched.
        if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getTenantId())) {
            TenantInfo tenantInfo = AccountUtils.getTenantByid(reporterSearchParam.getTenantId());
            notRepairInfos = getNotRepairInfosByTenant(tenantInfo, reporterSearchParam);
            return notRepairInfos;
        }

        List<TenantInfo> allTenants = AccountUtils.getAllTenantsByCurrentEnv();

        for (TenantInfo tenantInfo : allTenants) {
            notRepairInfos.addAll(getNotRepairInfosByTenant(tenantInfo, reporterSearchParam));
        }

        return notRepairInfos;
    }

    private List<NoSuccessInfo> getNotRepairInfosByTenant(TenantInfo tenantInfo,
                                                          ReporterSearchParam reporterSearchParam) {
        List<NoSuccessInfo> notRepairInfos = new ArrayList<>(10);

        // When an account id is given, the Account is built from the search parameter's tenant and
        // account ids, so tenantInfo is not consulted on this path.
        if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getAccountId())) {
            Account account = new Account();
            account.setAccountId(reporterSearchParam.getAccountId());
            account.setTenantId(reporterSearchParam.getTenantId());
            notRepairInfos.addAll(getNotRepairInfosByAccount(account, reporterSearchParam));
            return notRepairInfos;
        }

        // On this path tenantInfo supplies the tenant id used to list that tenant's accounts.
        List<Account> allAccounts = AccountUtils.getAllAccounts(tenantInfo.getId());

        for (Account account : allAccounts) {
            notRepairInfos.addAll(getNotRepairInfosByAccount(account, reporterSearchParam));
        }

        return notRepairInfos;
    }

    private List<NoSuccessInfo> getNotRepairInfosByAccount(Account account,
                                                           ReporterSearchParam reporterSearchParam) {
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            // getCompleteSql returns a map holding the statement under "sql" and its bind values,
            // as an Object[], under "params".
            Map<String, Object> notRepairSqlAndParams = HistorySQL.NOT_REPAIR_SQL.getCompleteSql(reporterSearchParam);

            return DB.query(DBRoute.of("sys"), (String) notRepairSqlAndParams.get("sql"),
                    (Object[]) notRepairSqlAndParams.get("params"), rs -> {
                        List<NoSuccessInfo> notRepairInfos = new ArrayList<>(10);

                        while (rs.next()) {
                            // xid is read as a long and status as an int, and both are turned into
                            // strings. For example, xid 1234 and status 2 become "1234" and "2".
                            notRepairInfos.add(new NoSuccessInfo(Long.toString(rs.getLong("xid")),
                                    Integer.toString(rs.getInt("status")), rs.getString("sceneName")));
                        }

                        return notRepairInfos;
                    });

        } catch (Exception e) {
            logger.error("Getting history not repaired transactions info by account. Error: ", e);
        }

        // Reached only after a failure was logged, so one bad account yields an empty list while
        // the other accounts are still read.
        return Collections.emptyList();
    }
}
