/*
 * Background task that runs the DTS upgrade once for each account of the current environment
 * during a nightly window, but only while this node is master of the shared "dts" election.
 * DtsService starts it, and the account list is read once when the thread begins. upgradeMap
 * records each account whose upgrade is finished, so the loop can stop once every account is
 * recorded.
 */
package kd.bos.dts.service;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.lock.Lock;
import kd.bos.dts.lock.LockFactory;
import kd.bos.dts.service.upgrade.Upgrader;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

public class DtsUpgradeService {

    public static void start() {
        ThreadPools.executeOnce("DtsUpgradeService", () -> {
            List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
            while (true) {
                try {
                    // Hours 2 and 3 of the JVM's default time zone give a window from 02:00 to
                    // 03:59; dts.upgrade.enable must be exactly "true", which it is when unset.
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    if (hour <= 3 && hour >= 2 && DtsService.isMaster()
                            && "true".equals(System.getProperty("dts.upgrade.enable", "true"))) {
                        // The loop ends only inside the window on the master, once the finished
                        // count equals the account count (for example 3 of 3); the finally block
                        // still parks once before the thread exits.
                        if (accounts.size() != upgradeMap.size()) {
                            upgrade(accounts);
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    ExceptionLogger.log(DtsUpgradeService.class, "run DtsUpgradeService error ", e);
                } finally {
                    // 每10分钟检查一次
                    LockSupport.parkNanos(10L * 60 * 1000 * 1000 * 1000);
                }
            }
        });
    }

    private static void upgrade(List<Account> accounts) {
        accounts.forEach(account -> {
            // Returning here skips only this account, and it happens before the lifecycle start,
            // so no end call is needed.
            if (!DtsService.isMaster()) {
                return;
            }
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());

            try {
                if (Upgrader.hasFinish()) {
                    setUpgraded(account);
                    return;
                }
                // Only a caller that obtains the per-account lock runs the upgrade, and it repeats
                // the finish check under the lock; an account whose lock is not obtained stays
                // unrecorded and is retried in a later cycle.
                String dts_upgrade_ = "dts_upgrade_" + account.getAccountId();
                try (TXHandle txHandle = TX.required("dts_upgrade_")) {
                    try (Lock lock = LockFactory.create(dts_upgrade_)) {
                        if (lock.lock()) {
                            if (!Upgrader.hasFinish()) {
                                Upgrader.upgrade();
                                setUpgraded(account);
                            } else {
                                setUpgraded(account);
                            }
                        }
                    }
                }
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }

    /**
     * Keys are account ids and values are always true; only the number of entries is used.
     */
    private static Map<String, Boolean> upgradeMap = new ConcurrentHashMap<>();

    private static void setUpgraded(Account account) {
        upgradeMap.put(account.getAccountId(), true);
    }
}
