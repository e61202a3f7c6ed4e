/*
 * Supplies KDSecurityManager.initialize() with a data-source Callable of the same shape as
 * KDSecurityDriver.injectDrivers(); calling it changes nothing and returns null.
 */
package kd.bos.security;

import java.util.concurrent.Callable;

/**
 * The data-source side of KDSecurityManager.initialize(). The JVM holds no registry of
 * javax.sql.DataSource objects to wrap at that point: connections made through DriverManager are
 * guarded by KDSecurityDriver, and the platform's pools guard their own callers (015_bos
 * DataSourceFactory through PermissionManager.check(), MCDBUtil.getConnection through
 * KDReflection). So the returned Callable has nothing to swap.
 */
public final class KDSecurityDataSource {

    private KDSecurityDataSource() {
    }

    public static Callable<Object> injectDataSources() {
        return () -> null;
    }
}
