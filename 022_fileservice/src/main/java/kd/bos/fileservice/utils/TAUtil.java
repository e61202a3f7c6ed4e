/*
 * Reads the tenant and account ids from the thread's RequestContext and turns a missing context or
 * a null id into an empty string. It then builds the one path prefix that the current request
 * belongs to. getAllTAPrefixList adds nothing unless both getTenantId and getAccountId return
 * non-empty values.
 */
package kd.bos.fileservice.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

/**
 * Tenant (T) and account (A) of the current request.
 */
public class TAUtil {

    /**
     * Empty when the thread has no request context.
     */
    public static String getTenantId() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getTenantId() == null ? "" : rc.getTenantId();
    }

    /**
     * Follows the same empty-string rule as getTenantId, here for the account id.
     */
    public static String getAccountId() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getAccountId() == null ? "" : rc.getAccountId();
    }

    /**
     * Path prefixes of the data centres known here ("/tenant/account"); the only one this node
     * knows is the current request's, so the list is empty without a request context.
     */
    public static List<String> getAllTAPrefixList(String pathPrefix) {
        List<String> list = new ArrayList<>(1);
        String tenantId = getTenantId();
        String accountId = getAccountId();
        if (StringUtils.isNotEmpty(tenantId) && StringUtils.isNotEmpty(accountId)) {
            // pathPrefix goes before each id as a separator: with "/", tenant "t1" and account
            // "a1" the result is "/t1/a1".
            list.add(pathPrefix + tenantId + pathPrefix + accountId);
        }
        return list;
    }
}
