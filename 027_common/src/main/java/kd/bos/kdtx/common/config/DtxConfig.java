/*
 * Reads distributed-transaction tuning values from JVM system properties on every call and falls
 * back to built-in defaults. Nothing is cached, so a changed property takes effect on the next
 * call. getRetriesByType maps an invocation kind to one of the retry getters. canRunMqMode
 * combines a global switch, a tenant allow-list and the caller's own flag.
 */
package kd.bos.kdtx.common.config;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.constant.InvokeType;

public class DtxConfig {
    public DtxConfig() {
    }

    public static int getTxDispatchServiceTimeout() {
        // Integer.getInteger returns the default when the property is absent or is not a valid
        // decimal integer, so a mistyped value falls back to the default without any error.
        return Integer.getInteger("kdtx.txDispatchService.timeout", 300000);
    }

    public static int getTxDispatchServiceRetries() {
        return Integer.getInteger("kdtx.txDispatchService.retries", 0);
    }

    public static int getBranchDispatchServiceTimeout() {
        return Integer.getInteger("kdtx.branchDispatchService.timeout", 180000);
    }

    public static int getBranchDispatchServiceRetries() {
        return Integer.getInteger("kdtx.branchDispatchService.retries", 0);
    }

    public static int getTxBeginTimeout() {
        return Integer.getInteger("kdtx.txBegin.timeout", 30000);
    }

    public static int getTxBeginRetries() {
        return Integer.getInteger("kdtx.txBegin.retries", 0);
    }

    public static int getTxBeginLocalRetries() {
        return Integer.getInteger("kdtx.txBegin.local.retries", 1);
    }

    public static int getTxCommitTimeout() {
        return Integer.getInteger("kdtx.txCommit.timeout", 120000);
    }

    public static int getTxCommitRetries() {
        return Integer.getInteger("kdtx.txCommit.retries", 1);
    }

    public static int getTxCommitLocalRetries() {
        return Integer.getInteger("kdtx.txCommit.local.retries", 1);
    }

    public static int getTxRollbackTimeout() {
        return Integer.getInteger("kdtx.txRollback.timeout", 120000);
    }

    public static int getTxRollbackRetries() {
        return Integer.getInteger("kdtx.txRollback.retries", 1);
    }

    public static int getTxRollbackLocalRetries() {
        return Integer.getInteger("kdtx.txRollback.local.retries", 1);
    }

    public static int getBranchRegisterTimeout() {
        return Integer.getInteger("kdtx.branchRegister.timeout", 30000);
    }

    public static int getBranchRegisterRetries() {
        return Integer.getInteger("kdtx.branchRegister.retries", 1);
    }

    public static int getBranchRegisterLocalRetries() {
        return Integer.getInteger("kdtx.branchRegister.local.retries", 1);
    }

    public static int getBranchPrepareTimeout() {
        return Integer.getInteger("kdtx.branchPrepare.timeout", 540000);
    }

    public static int getBranchPrepareRetries() {
        return Integer.getInteger("kdtx.branchPrepare.retries", 3);
    }

    public static int getBranchPrepareLocalRetries() {
        return Integer.getInteger("kdtx.branchPrepare.local.retries", 0);
    }

    public static int getBranchCommitTimeout() {
        return Integer.getInteger("kdtx.branchCommit.timeout", 600000);
    }

    public static int getBranchCommitRetries() {
        return Integer.getInteger("kdtx.branchCommit.retries", 3);
    }

    public static int getBranchCommitLocalRetries() {
        return Integer.getInteger("kdtx.branchCommit.local.retries", 0);
    }

    public static int getBranchRollbackTimeout() {
        return Integer.getInteger("kdtx.branchRollback.timeout", 8000);
    }

    public static int getBranchRollbackRetries() {
        return Integer.getInteger("kdtx.branchRollback.retries", 3);
    }

    public static int getBranchRollbackLocalRetries() {
        return Integer.getInteger("kdtx.branchRollback.local.retries", 0);
    }

    /**
     * Reads kdtx.compensate.local.retries, a key outside the branchX naming that the other branch
     * getters use.
     */
    public static int getBranchCompensateRetries() {
        return Integer.getInteger("kdtx.compensate.local.retries", 0);
    }

    public static boolean getBizTableAutoInit() {
        // Boolean.parseBoolean accepts only "true" in any letter case; any other text, such as
        // "yes" or "1", gives false.
        return Boolean.parseBoolean(System.getProperty("kdtx.biztable.autoinit", "true"));
    }

    public static boolean isAlarmMessageEnable() {
        return Boolean.parseBoolean(System.getProperty("kdtx.alarm.enable", "false"));
    }

    public static int getAlarmInterval() {
        return Integer.getInteger("kdtx.alarm.interval", 5);
    }

    public static int getAlarmIntervalTime() {
        return Integer.getInteger("kdtx.alarm.interval.time", 1800);
    }

    /**
     * Local keys are used for PREPARE, BRANCH_REGISTER, BRANCH_COMMIT and BRANCH_ROLLBACK, while
     * remote keys are used for TX_ROLLBACK and TX_COMMIT. A null invokeType throws
     * NullPointerException at the switch.
     */
    public static int getRetriesByType(InvokeType invokeType) {
        switch(invokeType) {
            case PREPARE:
                return getBranchPrepareLocalRetries();
            case TX_ROLLBACK:
                return getTxRollbackRetries();
            case TX_COMMIT:
                return getTxCommitRetries();
            // TX_BEGIN falls through to the branch-register local retries (default 1) rather than
            // reading getTxBeginLocalRetries.
            case TX_BEGIN:
            case BRANCH_REGISTER:
                return getBranchRegisterLocalRetries();
            case BRANCH_COMMIT:
                return getBranchCommitLocalRetries();
            case BRANCH_ROLLBACK:
                return getBranchRollbackLocalRetries();
            case MANUAL_COMPENSATE:
                return getBranchCompensateRetries();
            // Any other invoke type gets zero retries.
            default:
                return 0;
        }
    }

    /**
     * Returns true only when kdtx.ec.mqmode is "true", sessionRunMq is true and the tenant check
     * passes.
     */
    public static boolean canRunMqMode(boolean sessionRunMq) {
        boolean allowMq = Boolean.parseBoolean(System.getProperty("kdtx.ec.mqmode", "false"));
        boolean tenantActive = false;
        RequestContext requestContext = RequestContext.get();
        String tenantId = null;
        // Without a request context the tenant id stays null, and the allow-list is skipped.
        if (null != requestContext) {
            tenantId = RequestContext.get().getTenantId();
        }

        String tenantIdConfig = System.getProperty("kdtx.ec.mqmode.tenantids", "");
        // A missing tenant id or an empty allow-list makes the tenant active. Otherwise the id
        // must equal one comma-separated entry exactly; entries are not trimmed, so "t1, t2" does
        // not admit t2.
        if (!StringUtils.isEmpty(tenantId) && !StringUtils.isEmpty(tenantIdConfig)) {
            String[] tenantIds = tenantIdConfig.split(",");
            // A config made only of commas, such as ",", splits into an empty array and leaves the
            // tenant inactive.
            if (tenantIds.length > 0) {
                for (String t : tenantIds) {
                    if (tenantId.equals(t)) {
                        tenantActive = true;
                        break;
                    }
                }
            }
        } else {
            tenantActive = true;
        }

        return allowMq && tenantActive && sessionRunMq;
    }

    public static int getBranchConsumerConcurrency() {
        return Integer.getInteger("kdtx.branchConsumer.concurrency", 10);
    }

    public static int getCascadeLevel() {
        return Integer.getInteger("kdtx.branchRegister.cascade.level", 3);
    }

    public static int getTCCSaveDataLimit() {
        return Integer.getInteger("kdtx.tcc.saveData.limit", 1000);
    }

    public static long getMaxParamSize() {
        // The default 52428800 equals 50 × 1024 × 1024; Long.getLong falls back to it in the same
        // absent-or-invalid way.
        return Long.getLong("kdtx.branchRegister.paramsize", 52428800L);
    }
}
