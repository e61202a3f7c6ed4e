/*
 * Keeps a process-wide set of urls marked offline; anyone may query it, but only code in this
 * package can change it.
 */
package kd.bos.ha.component;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The component urls that {@link KeepAliveService} has found offline.
 */
public class ComponentStatusManager {

    private static final Set<String> exceptionUrls = ConcurrentHashMap.newKeySet();

    private ComponentStatusManager() {
    }

    public static boolean isException(String url) {
        return url != null && exceptionUrls.contains(url);
    }

    /**
     * A null url is ignored here and isException(null) is false, so a listener without a url is
     * never marked.
     */
    static void setException(String url, boolean exception) {
        if (url == null) {
            return;
        }
        if (exception) {
            exceptionUrls.add(url);
        } else {
            exceptionUrls.remove(url);
        }
    }
}
