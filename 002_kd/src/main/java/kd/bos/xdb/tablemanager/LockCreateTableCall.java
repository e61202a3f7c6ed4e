/*
 * Runs a table-creating callback under a distributed lock named /xdb/createTable/ plus the table
 * name, retrying every 100 ms until the callback has completed.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * 加锁创建表
 */
public interface LockCreateTableCall {

    void call() throws SQLException;

    static void lockAndCall(String table, LockCreateTableCall call) {
        String key = "/xdb/createTable/" + table;

        try {
            AtomicBoolean created = new AtomicBoolean();
            while (true) {
                DLock.lock(key, () -> {
                    call.call();
                    // Set only after call() returns normally.
                    created.set(true);
                    return null;
                });
                if (created.get()) {
                    break;
                }

                // 尚未创建, 等待后再次加锁创建, 直到成功
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is rethrown wrapped.
            throw ExceptionUtil.wrap(e);
        }
    }
}
