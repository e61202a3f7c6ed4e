/*
 * Adapts the platform DLock to the Lock interface. lock makes a non-blocking tryLock and returns
 * its result, and close closes the DLock instead of just unlocking it.
 */
package kd.bos.dts.lock;

import kd.bos.dlock.DLock;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DistributedLock implements Lock{
    private final String key;
    private final DLock lock;


    public DistributedLock(String key) {
        this.key = key;
        this.lock = DLock.create(key);
    }

    @Override
    public boolean lock() {
        return lock.tryLock();
    }

    @Override
    public void unLock() {
        lock.unlock();
    }

    @Override
    public void close() {
        lock.close();
    }

    @Override
    public String toString(){
        return new ToStringBuilder(this)
                .append("key", key)
                .toString();
    }
}
