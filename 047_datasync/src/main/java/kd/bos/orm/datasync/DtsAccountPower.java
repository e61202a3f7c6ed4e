/*
 * Keeps a per-account record of whether data sync (DTS) is enabled, keyed by tenant and account
 * id, and tells registered listeners when an account's flag changes. A tenant listener, registered
 * in the static initializer, receives each tenant change. For every account in the change it first
 * calls notifyAccountDtsPower, which compares the stored flag with the new one, and then calls
 * setAccountDtsPower to store the new flag. isAccountDtsEnable answers for the account of the
 * current RequestContext, after checking two system-property switches.
 */
package kd.bos.orm.datasync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;

/**
 * 租户数据同步总开关的监听缓存
 */
public class DtsAccountPower {

    private final static Log logger = LogFactory.getLog(DtsAccountPower.class);
    // 是否启用同步功能
    private final static Map<String, Boolean> accountDtsPower  = new ConcurrentHashMap<>(8);
    // 所有监听对象
    private final static Map<String, DtsAccountPowerListener> listeners  = new ConcurrentHashMap<>(1);

    /**
     * Running counter that makes each smoke-cluster system property name unique.
     */
    private static AtomicInteger index;

    static {
        // 租户变更后Dts的开关监听
        TenantListenerManager.addTenantListener(new TenantListener(){

            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
            }

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
            }

            @Override
            public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
                // 租户变更时通知监听者并更新dts开关
                logger.info("DtsAccountPower.onTenantChanged");
                List<Account> accountList = tenantListenerInfo.getAccountList();
                for (Account account : accountList) {
                    // Notify must run before the set, because notify compares against the stored
                    // previous flag. Storing first would make the old and new values equal and
                    // suppress every callback.
                    notifyAccountDtsPower(account);
                    setAccountDtsPower(account);
                }

            }
        }, 1000);
        index = new AtomicInteger(0);
    }

    /**
     * 注册对象监听dts开关变化
     */
    public static void registerListener(DtsAccountPowerListener listener){
        String key = listener.getClass().getName();
        // computeIfAbsent keeps the first registered instance of a class. A later instance of the
        // same class is ignored.
        listeners.computeIfAbsent(key, k -> listener);
    }

    public static void removeListener(String key){
        // The key must be the listener's fully qualified class name, as used at registration.
        listeners.remove(key);
    }

    /**
     * 判断当前账套下是否启用dts功能。
     */
    public static boolean isAccountDtsEnable(){
        // The global switch defaults to true. With dts.sync.enable=false, every account reports
        // disabled.
        if(!isDtsEnable()){
            return false;
        }
        // 调试扩展,在本地能够调试整个dts流程
        if(isAllAccountEnable()){
            return true;
        }
        RequestContext rc = RequestContext.get();
        String accountId = rc.getAccountId();
        String tenantId = rc.getTenantId();
        // An account that no tenant change has reported yet falls back to false.
        return accountDtsPower.getOrDefault(getAccountKey(tenantId,accountId), false);

    }

    /**
     * 记录账套是否启用dts同步
     */
    public synchronized static void setAccountDtsPower(Account account){
        String accountKey = getAccountKey(account.getTenantId() ,account.getAccountId());
        // The exception is never thrown. It only captures the caller's stack for the warning log.
        Exception ex = new Exception();
        logger.warn(String.format("setAccountDtsPower:[%s] = %s", accountKey, account.isDtsEnable()), ex);
        // When "smoke" appears in the cluster name after its first character, the stack is also
        // kept as a system property. Its name carries the counter, the key and the flag.
        if(Instance.getClusterName().indexOf("smoke") > 0){
            System.setProperty(String.format("%s_setAccountDtsPower[%s]=%s", index.getAndIncrement(), accountKey, account.isDtsEnable()),
                    ExceptionLogger.getStack(ex));
        }
        accountDtsPower.put(accountKey, account.isDtsEnable());
    }

    /**
     * 通知对dts开关变化感兴趣的模块
     */
    private static void notifyAccountDtsPower(Account account){
        // When the global switch is off, listeners are skipped, but the caller still records the
        // new flag.
        if(!isDtsEnable()){
            // 暂时没必要回调所有函数判断一遍
            return;
        }
        String accoutKey = getAccountKey(account.getTenantId(), account.getAccountId());
        // A null value means no flag was recorded for this account before.
        Boolean org = accountDtsPower.get(accoutKey);
        if (org != null) {
            // Only a change of value fires callbacks: false→true calls enable and true→false calls
            // disable. An unchanged flag calls nothing.
            if(!org && account.isDtsEnable()){
                logger.info("DtsAccountPower account enable:"+accoutKey);
                listeners.forEach((k,listener)->{listener.enable(account);});
            }
            if(org && !account.isDtsEnable()){
                logger.info("DtsAccountPower account disable:"+accoutKey);
                listeners.forEach((k,listener)->{listener.disable(account);});
            }
        } else {
            // 变更前不存在,现在启用dts
            if(account.isDtsEnable()){
                logger.info("DtsAccountPower account enable for added:"+accoutKey);
                listeners.forEach((k,listener)->{listener.enable(account);});
            }
        }
    }

    private static String getAccountKey(String tenantId, String accountId){
        // For example, tenant "t1" and account "a1" give "t1#a1".
        return tenantId + "#" + accountId;
    }

    /**
     * dts开关总开关是否开启
     */
    private static boolean isDtsEnable(){
        return Boolean.parseBoolean(System.getProperty("dts.sync.enable","true"));
    }

    private static boolean isAllAccountEnable(){
        return Boolean.getBoolean("dts.sync.allAccount.enable.fordev");
    }

}
