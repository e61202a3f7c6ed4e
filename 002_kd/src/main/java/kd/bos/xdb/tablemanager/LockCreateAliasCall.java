/*
 * Runs an alias-producing callback under a distributed lock named /xdb/createAlias/ plus the name,
 * repeating every 100 ms until a non-null alias comes back.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * 加锁创建别名
 */
public interface LockCreateAliasCall {

    String call() throws SQLException;

    static String lockAndCall(String originalName, LockCreateAliasCall call) {
        String key = "/xdb/createAlias/" + originalName;

        try {
            AtomicReference<String> aliasNameRef = new AtomicReference<>();
            while (true) {
                // The alias is passed out through a reference because the return value of
                // DLock.lock is not used.
                DLock.lock(key, () -> {
                    String aliasName = call.call();
                    aliasNameRef.set(aliasName);
                    return aliasName;
                });
                if (null != aliasNameRef.get()) {
                    return aliasNameRef.get();
                }

                // 别名值为空, 等待后再次加锁获取别名值, 直到成功
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is rethrown wrapped.
            throw ExceptionUtil.wrap(e);
        }
    }
}
