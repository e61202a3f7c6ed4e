/*
 * Lists and deletes rows of the t_cbs_dtx_business table across tenants and their accounts. Both
 * public methods hand their work to ThreadPoolUtils, so they run one after another on its single
 * thread, and they return null if that pooled task fails. Each path starts from one tenant or from
 * all tenants in the current environment, visits every account of each tenant, and runs its SQL on
 * the "sys" route under a request context built for that account. The listing path shares one
 * mutable row quota across every account it visits.
 */
package kd.bos.eye.api.dtx.dao.lockedBusiness;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessInfo;
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessSearchParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class LockedBusinessDao {
    private static final Log logger = LogFactory.getLog(LockedBusinessDao.class);
    /**
     * Renders creation times as date and time to whole seconds, dropping any fractional part of
     * the Timestamp.
     */
    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Errors in a single account's query are logged and give no rows for that account, so a
     * partial list is still returned.
     */
    public List<LockedBusinessInfo> getLockedBusinessInfo(LockedBusinessSearchParam searchParam) {
        return ThreadPoolUtils.submit(() -> getLockedBusinessInfo0(searchParam));
    }

    /**
     * True when every targeted account's batch ran, false when any step threw; null only if
     * waiting on the pool fails.
     */
    public Boolean deleteLockedBusinessInfo(LockedBusinessSearchParam searchParam) {
        return ThreadPoolUtils.submit(() -> deleteLockedBusinessInfo0(searchParam));
    }

    private Boolean deleteLockedBusinessInfo0(LockedBusinessSearchParam searchParam) {
        try {
            // An absent tenant id widens the delete to every tenant in the current environment,
            // and the same fid list is applied in each account.
            if (searchParam == null || StringUtils.isEmpty(searchParam.getTenantId())) {
                List<TenantInfo> allTenants = AccountUtils.getAllTenantsByCurrentEnv();
                for (TenantInfo tenantInfo : allTenants) {
                    deleteLockedBusinessInfoByTenant(tenantInfo, searchParam);
                }
            } else {
                TenantInfo tenantInfo = AccountUtils.getTenantByid(searchParam.getTenantId());
                this.deleteLockedBusinessInfoByTenant(tenantInfo, searchParam);
            }
            // Reached only if no account threw; the first exception ends the loops, leaving later
            // tenants and accounts untouched, and false is returned below.
            return true;
        } catch (Exception e) {
            logger.error("Delete locked business infos by tenant failed. Error: ", e);
        }
        return false;
    }

    private void deleteLockedBusinessInfoByTenant(TenantInfo tenantInfo, LockedBusinessSearchParam searchParam) throws Exception {
        List<Account> allAccounts = AccountUtils.getAllAccounts(tenantInfo.getId());
        for (Account account : allAccounts) {
            deleteLockedBusinessInfoByAccount(account, searchParam);
        }
    }

    private void deleteLockedBusinessInfoByAccount(Account account, LockedBusinessSearchParam searchParam) throws Exception {
        String sql = "delete from t_cbs_dtx_business where fid = ?";
        String[] fids = searchParam.getFids();
        List<Object[]> params = new ArrayList<>(10);
        for (String fid : fids) {
            // A fid that is not a decimal long throws NumberFormatException before the batch runs,
            // which fails the whole delete.
            long lid = Long.parseLong(fid);
            // Each fid becomes its own one-element parameter row, so the single-placeholder delete
            // runs once per fid; an empty fid array gives an empty batch.
            Object[] id = {lid};
            params.add(id);
        }
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        // Binds this account's tenant and account ids to the current thread for the batch, and
        // try-with-resources releases the binding even when the batch fails.
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            DB.executeBatch(DBRoute.of("sys"), sql, params);
        } catch (Exception e) {
            logger.error("Delete locked business infos by account failed. Error: ", e);
            // Rethrown so the tenant loop stops and the public delete reports false.
            throw e;
        }
    }

    private List<LockedBusinessInfo> getLockedBusinessInfo0(LockedBusinessSearchParam searchParam) {
        List<LockedBusinessInfo> lockedBusinessInfos = new ArrayList<>(10);
        int size = searchParam.getSize();
        // The map is a mutable box for the remaining quota, passed to every per-account query so a
        // single count is consumed across all tenants and accounts.
        Map<String, Integer> sizeMap = new HashMap<>(16);
        sizeMap.put("size", size);
        if (StringUtils.isEmpty(searchParam.getTenantId())) {
            List<TenantInfo> allTenants = AccountUtils.getAllTenantsByCurrentEnv();
            for (TenantInfo tenantInfo : allTenants) {
                lockedBusinessInfos.addAll(getLockedBusinessInfoByTenant(tenantInfo, sizeMap));
            }
        } else {
            TenantInfo tenantInfo = AccountUtils.getTenantByid(searchParam.getTenantId());
            // For one tenant its list replaces the empty one instead of being appended.
            lockedBusinessInfos = getLockedBusinessInfoByTenant(tenantInfo, sizeMap);
        }
        return lockedBusinessInfos;
    }

    private List<LockedBusinessInfo> getLockedBusinessInfoByTenant(TenantInfo tenantInfo, Map<String, Integer> sizeMap) {
        List<Account> allAccounts = AccountUtils.getAllAccounts(tenantInfo.getId());
        List<LockedBusinessInfo> lockedBusinessInfos = new ArrayList<>(10);
        for (Account account : allAccounts) {
            lockedBusinessInfos.addAll(getLockedBusinessInfoByAccount(account, sizeMap));
        }
        return lockedBusinessInfos;
    }

    private List<LockedBusinessInfo> getLockedBusinessInfoByAccount(Account account, Map<String, Integer> sizeMap) {
        List<LockedBusinessInfo> lockedBusinessInfos = new ArrayList<>(10);
        // Rows come oldest first within each account, so with a positive size the quota goes to
        // the oldest rows of the accounts visited first, not to the oldest rows overall.
        String sql = "select t.fid as id, t.fxid as xid, t.fbusiness_id as businessId, t.fbusiness_type as businessType, t.fcreate_time as createTime"
                + " from t_cbs_dtx_business t order by t.fcreate_time";
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            DB.query(DBRoute.of("sys"), sql, rs -> {
                while (rs.next()) {
                    // remaining count shared across accounts; -1 means no limit
                    if (sizeMap.get("size") > 0) {
                        LockedBusinessInfo lockedBusinessInfo = new LockedBusinessInfo();
                        lockedBusinessInfo.setId(Long.toString(rs.getLong("id")));
                        lockedBusinessInfo.setXid(rs.getString("xid"));
                        lockedBusinessInfo.setBusinessId(rs.getString("businessId"));
                        lockedBusinessInfo.setBusinessType(rs.getString("businessType"));
                        Timestamp createTime = rs.getTimestamp("createTime");
                        String formatCreateTime = createTime.toLocalDateTime().format(dateTimeFormatter);
                        lockedBusinessInfo.setCreateTime(formatCreateTime);
                        lockedBusinessInfos.add(lockedBusinessInfo);
                        sizeMap.put("size", sizeMap.get("size") - 1);
                    }
                    // The counter is lowered only while positive, so it stops at 0 and never
                    // becomes -1; this branch therefore fires only when the caller passed -1, and
                    // then takes every row.
                    if (sizeMap.get("size") == -1) {
                        LockedBusinessInfo lockedBusinessInfo = new LockedBusinessInfo();
                        lockedBusinessInfo.setId(Long.toString(rs.getLong("id")));
                        lockedBusinessInfo.setXid(rs.getString("xid"));
                        lockedBusinessInfo.setBusinessId(rs.getString("businessId"));
                        lockedBusinessInfo.setBusinessType(rs.getString("businessType"));
                        Timestamp createTime = rs.getTimestamp("createTime");
                        String formatCreateTime = createTime.toLocalDateTime().format(dateTimeFormatter);
                        lockedBusinessInfo.setCreateTime(formatCreateTime);
                        lockedBusinessInfos.add(lockedBusinessInfo);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            logger.error("Getting locked business infos by account. Error: ", e);
            // A failing account contributes no rows, even those read before the failure, while the
            // other accounts still run.
            return Collections.emptyList();
        }
        return lockedBusinessInfos;
    }
}
