/*
 * Maps a service name to the one instance created at class load.
 */
package kd.bos.kdtx.sdk.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The kdtx client's services by name, for DispatchService calls (BranchInvoker calls
 * "branchDispatch").
 */
public class ServiceFactory {

    /**
     * Filled only in the static block and read afterwards; an unknown name yields null.
     */
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("branchDispatch", new BranchDispatchServiceImpl());
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
