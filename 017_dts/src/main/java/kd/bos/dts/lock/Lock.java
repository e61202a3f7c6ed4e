/*
 * A lock that try-with-resources releases, by default through unLock on close.
 */
package kd.bos.dts.lock;

public interface Lock extends AutoCloseable{
    
    /**
     * 尝试加锁
     * @return 加锁结果，true：加锁成功，其他，加锁失败
     */
    public boolean lock() ;

    public void unLock();

    @Override
    default void close() {
        unLock();
    }
}
