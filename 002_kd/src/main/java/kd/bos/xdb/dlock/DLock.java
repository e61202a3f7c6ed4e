package kd.bos.xdb.dlock;

public interface DLock {

    /**
     * Returning a non-null instance means successfully locking, just close it to unlock. 
     * Otherwise, it returns null.
     * @param key locker key
     */
    AutoCloseable lock(String key);


    /*
     * Runs the handler while holding the lock for the key; without the lock the handler is not
     * run and null is returned, so the callers' loops lock again.
     */
    public static <T> T lock(String key, DLockHandle<T> handle) throws Exception {
        AutoCloseable ac = DLockImpl.impl.lock(key);
        if (ac == null) {
            return null;
        }
        Throwable ex = null;
        try {
            return handle.handle();
        } catch(Throwable e) {
            ex = e;
            throw e;
        } finally {
            if(ac != null) {
                // If the handler failed, a failure to close the lock is attached as suppressed, so
                // the caller gets the handler's exception and not the close error.
                if(ex != null) {
                    try {
                        ac.close();
                    } catch (Throwable e) {
                        ex.addSuppressed(e);
                    }
                } else {
                    ac.close();
                }
            }
        }
    }



}
