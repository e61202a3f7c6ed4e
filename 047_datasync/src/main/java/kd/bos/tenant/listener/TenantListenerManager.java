/*
 * Keeps listeners in a copy-on-write list sorted by order. Registration is synchronized, while
 * dispatch walks a snapshot without locking.
 */
package kd.bos.tenant.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 租户监听者的登记处. 租户变化(来自管理中心)经此按order从小到大通知各监听者.
 */
public class TenantListenerManager {

    private static final List<Entry> listeners = new CopyOnWriteArrayList<>();

    private TenantListenerManager() {
    }

    public static synchronized void addTenantListener(TenantListener listener, int order) {
        int i = 0;
        // Inserts after every entry with an equal or lower order, so equal orders keep
        // registration order. Registering A(5), B(5), then C(1) gives C, A, B.
        while (i < listeners.size() && listeners.get(i).order <= order) {
            i++;
        }
        listeners.add(i, new Entry(listener, order));
    }

    public static void onTenantChanged(TenantListenerInfo info) {
        // A listener that throws stops the listeners after it from hearing this change.
        listeners.forEach(e -> e.listener.onTenantChanged(info));
    }

    private static final class Entry {
        final TenantListener listener;
        final int order;

        Entry(TenantListener listener, int order) {
            this.listener = listener;
            this.order = order;
        }
    }
}
