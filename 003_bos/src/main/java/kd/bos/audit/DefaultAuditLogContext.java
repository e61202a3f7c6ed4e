/*
 * Reads the trace id, account name and runtime version from platform classes through reflection,
 * so this class loads without compile-time links to them. Methods are looked up once at class
 * load. Each getter invokes them and returns an empty string on any failure, including a lookup
 * that never succeeded.
 */
package kd.bos.audit;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultAuditLogContext implements AuditLogContext{

    private static Logger logger = LoggerFactory.getLogger(DefaultAuditLogContext.class);
    private static Method getRequestContext;
    private static Method mGetTraceId;
    private static Method getAccountId;
    private static Method getAccountById;
    private static Method mGetAccountName;
    private static Method mGetVersion;

    static {
        // Lookups run in order and stop at the first failure, which leaves that method and all
        // later ones null; the getters then hit an exception that they turn into "".
        try {
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            mGetTraceId = cls.getMethod("getTraceId");
            getRequestContext = cls.getMethod("get");
            getAccountId = cls.getMethod("getAccountId");
            getAccountById = Class.forName("kd.bos.dc.utils.AccountUtils").getMethod("getAccountById", String.class);
            mGetAccountName = Class.forName("kd.bos.dc.api.model.Account").getMethod("getAccountName");
            mGetVersion = Class.forName("kd.bos.entity.BOSRuntime").getMethod("getVersion");
        } catch (Exception e) {
            logger.warn("DefaultAuditLogContext static error.", e);
        }
    }

    @Override
    public String getTraceId() {
        try {
            // get is static, so it is invoked with a null receiver, and its result is the object
            // that getTraceId runs on.
            return (String) mGetTraceId.invoke(getRequestContext.invoke(null));
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getAccountName() {
        try {
            // Takes the account id from the current request, passes it to the static account
            // lookup, then reads the account's name; a failure at any step returns "".
            String accountId = (String) getAccountId.invoke(getRequestContext.invoke(null));
            Object account = getAccountById.invoke(null, accountId);
            return (String) mGetAccountName.invoke(account);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getVersion() {
        try {
            return (String) mGetVersion.invoke(null);
        } catch (Exception e) {
            return "";
        }
    }
}
