/*
 * A per-thread flag: isAnyRW is true on a thread while the thread-local current holds a context
 * made by create.
 */
package kd.bos.db.sharding.tablerw;

import kd.bos.thread.ThreadScope;

/**
 * While open on a thread, that thread reads and writes every table without waiting for the
 * read/write limits of this node (the thread that loads the sharding configs).
 */
public final class DBAnyRWContext extends ThreadScope<DBAnyRWContext> {

    private static final ThreadLocal<DBAnyRWContext> current = new ThreadLocal<>();

    private DBAnyRWContext() {
        super(current);
    }

    public static DBAnyRWContext create() {
        return new DBAnyRWContext();
    }

    public static boolean isAnyRW() {
        return current.get() != null;
    }
}
