/*
 * Finds distributed transaction branches whose stored parameters are longest, measured by
 * length(t.fparas) in t_cbs_dtx_branch. The public call runs on ThreadPoolUtils's single thread
 * and returns null if that task fails. Each account yields at most ten rows, longest first, read
 * under a request context for that account on the "sys" route; a tenant's rows are merged and
 * re-sorted descending by size, and across all tenants the merged list is trimmed to MAX_COUNT.
 */
package kd.bos.eye.api.dtx.dao.methodparams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.methodparams.MethodParamsInfo;
import kd.bos.eye.api.dtx.entity.methodparams.SearchParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class MethodParamsDao {
    private static final Log logger = LogFactory.getLog(MethodParamsDao.class);
    /**
     * Caps only the all-tenants result; a single-tenant query returns up to ten rows per account
     * with no overall cap.
     */
    private static final int MAX_COUNT = 10;

    public List<MethodParamsInfo> getMethodParams(SearchParam searchParam) {
        return ThreadPoolUtils.submit(() -> getMethodParams0(searchParam));
    }

    private List<MethodParamsInfo> getMethodParams0(SearchParam searchParam) {
        List<MethodParamsInfo> methodParamsInfos = new ArrayList<>();
        if (searchParam == null || StringUtils.isEmpty(searchParam.getTenantId())) {
            List<TenantInfo> allTenants = AccountUtils.getAllTenantsByCurrentEnv();
            for (TenantInfo tenantInfo : allTenants) {
                methodParamsInfos.addAll(getMethodParamsByTenant(tenantInfo));
            }
            // Example: two tenants whose accounts yield 10 and 4 rows give 14 sorted by size
            // descending, of which the ten largest are kept; equal sizes keep their merged order
            // because the sort on this ordered stream is stable.
            return methodParamsInfos.stream().sorted(Comparator.comparingInt(MethodParamsInfo::getSize).reversed()).limit(MAX_COUNT).collect(Collectors.toList());
        } else {
            TenantInfo tenantInfo = AccountUtils.getTenantByid(searchParam.getTenantId());
            methodParamsInfos = getMethodParamsByTenant(tenantInfo);
            return methodParamsInfos;
        }
    }

    private List<MethodParamsInfo> getMethodParamsByTenant(TenantInfo tenantInfo) {
        List<Account> allAccounts = AccountUtils.getAllAccounts(tenantInfo.getId());
        List<MethodParamsInfo> methodParamsInfos = new ArrayList<>();
        for (Account account : allAccounts) {
            methodParamsInfos.addAll(getMethodParamsByAccount(account));
        }
        return methodParamsInfos.stream().sorted(Comparator.comparingInt(MethodParamsInfo::getSize).reversed()).collect(Collectors.toList());
    }

    private List<MethodParamsInfo> getMethodParamsByAccount(Account account) {
        List<MethodParamsInfo> methodParamsInfos = new ArrayList<>();
        // Ordering by parameter length inside the query makes top 10 keep each account's ten
        // largest before Java merges them.
        String sql = "select top 10 t.fxid as xid, t.fbranch_id as branchId, t.fresource as resource, length(t.fparas) as size\n" +
                "from t_cbs_dtx_branch t order by length(t.fparas) desc";
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            DB.query(DBRoute.of("sys"), sql, rs -> {
                while (rs.next()) {
                    MethodParamsInfo methodParamsInfo = new MethodParamsInfo();
                    methodParamsInfo.setXid(rs.getString("xid"));
                    methodParamsInfo.setBranchId(rs.getString("branchId"));
                    methodParamsInfo.setResource(rs.getString("resource"));
                    // Size is the length the database reports for the parameter column; a SQL NULL
                    // would read as 0 through getInt.
                    methodParamsInfo.setSize(rs.getInt("size"));
                    methodParamsInfos.add(methodParamsInfo);
                }
                return null;
            });
        } catch (Exception e) {
            logger.error("Getting method params infos by account. Error: ", e);
            // A failing account contributes nothing while the remaining accounts of the tenant
            // still run.
            return Collections.emptyList();
        }
        return methodParamsInfos;
    }
}
