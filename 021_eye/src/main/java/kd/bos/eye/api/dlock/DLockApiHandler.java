/*
 * Serves the distributed-lock monitor endpoint. It walks every account that holds locks, lists
 * each lock with its account details, and can force-unlock or force-clear one lock path on
 * request. The POST body is parsed into DlockRequest. The response carries the table, a row count
 * and the lock backend settings, and every call is recorded in the operation log.
 */
package kd.bos.eye.api.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class DLockApiHandler extends AbstractHttpHandler {

    private static final OpLogger opLogger = OpLogManager.getLogger();
    /**
     * Path appended to this node's monitor URL to form the handler URL returned to the page.
     */
    private String context;

    public DLockApiHandler(String context) {
        this.context = context;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        DlockRequest params = null;
        Map<String, Object> response = new HashMap<>(8);
        try {
            params = (DlockRequest) ExchangeVueUtils.parsePostJson(exchange, DlockRequest.class);
            String requestAccountId = params.getAccountId();
            String unLockPath = params.getUnLockPath();
            String clearPath = params.getClearPath();

            // The instance serves only to reach getLockAccountIds on AbstractDLock; individual
            // locks are then read through DLock's static methods.
            DLock dlock = DLock.create("none");
            String[] accountIds = ((AbstractDLock)dlock).getLockAccountIds();
            String baseUrl = getInnerHandlerUrl();
            List<Map<String, Object>> tableList = new ArrayList<>(accountIds.length);
            int i = 0;
            for(String accountId : accountIds){
                // Switches the current request context to this account before its locks are listed
                // and any unlock or clear is run.
                RequestContext.create().setAccountId(accountId);
                // The TreeMap orders the rows by lock path within each account.
                Map<String, DLockInfo> map = new TreeMap<>(DLock.getAllLockInfo());
                int size = map.size();
                if(size > 0){
                    try {
                        Account account = AccountUtils.getAccountById(accountId);
                        for(Map.Entry<String, DLockInfo> entry : map.entrySet()){
                            // Counts every lock row built across all accounts; this total is
                            // returned as "count".
                            i++;
                            Map<String, Object> lockInfo = new HashMap<>(12);
                            String path = entry.getKey();
                            // An unlock or clear happens only when both the account and the path
                            // match the request. Unlock wins when the two paths are equal. The row
                            // is still returned with details captured before the action.
                            if(accountId.equals(requestAccountId) && path.equals(unLockPath)){
                                DLock.forceUnlock(new String[]{path});
                            }else if(accountId.equals(requestAccountId) && path.equals(clearPath)){
                                DLock.forceClear(new String[]{path});
                            }
                            DLockInfo lockDetail = entry.getValue();
                            lockInfo.put("tenantId", account.getTenantId());
                            lockInfo.put("accountName", account.getAccountName());
                            lockInfo.put("accountNumber", account.getAccountNumber());
                            lockInfo.put("accountId", accountId);
                            // Both keys carry the same path; a later request sends it back as
                            // unLockPath or clearPath to act on this row.
                            lockInfo.put("unLockPath", path);
                            lockInfo.put("clearPath", path);
                            lockInfo.put("pttl", lockDetail.getPttl());
                            lockInfo.put("createTime", lockDetail.getCreateTime());
                            lockInfo.put("desc", lockDetail.getDesc());
                            lockInfo.put("instance", lockDetail.getInstance());
                            lockInfo.put("key", lockDetail.getKey());
                            lockInfo.put("owner", lockDetail.getOwner());
                            lockInfo.put("storePath", lockDetail.getStorePath());
                            lockInfo.put("waitingLocks", lockDetail.getWaitingLocks());
                            tableList.add(lockInfo);
                        }
                    }catch (Exception e){

                    }
                }
            }
            response.put("url", baseUrl);
            // The lock backend defaults to zookeeper; the performance flag is reported only for
            // non-redis backends.
            String dlockType = System.getProperty("DLock.type", "zookeeper");
            response.put("dlockType", dlockType);
            if(!"redis".equals(dlockType)){
                response.put("performance", System.getProperty("DLock.performance", "false"));
            }
            response.put("code", 0);
            response.put("data", tableList);
            response.put("count", i);

            // The operation log is written only when the listing completes without an exception.
            addOpLog(exchange, unLockPath, clearPath);

        }catch (Exception e){
            // Any failure still produces a JSON reply, with code -1 and the exception message.
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private String getInnerHandlerUrl() {
        return EyeConfig.getNodeInfo().getMonitorUrl(false) + context;
    }

    /**
     * An unlock request is logged as EXECUTE ahead of a clear request; with neither path set, the
     * call is logged as an OPEN query.
     */
    private void addOpLog(HttpExchange exchange, String unLockPath, String clearPath) {
        if(unLockPath != null){
            opLogger.opLog(exchange, OpType.EXECUTE, "分布式锁", "解锁: " + unLockPath);
        }else if(clearPath != null){
            opLogger.opLog(exchange, OpType.EXECUTE, "分布式锁", "清理锁: " + clearPath);
        }else{
            opLogger.opLog(exchange, OpType.OPEN, "分布式锁", "查询分布式锁");
        }
    }
}
