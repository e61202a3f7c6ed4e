/*
 * Wraps each registered JDBC driver so that connect() checks the caller before any connection is
 * opened. injectDrivers() hands the swap to KDSecurityManager as a Callable. checkCaller walks the
 * stack past the wrapper and DriverManager and throws SecurityException naming the customer class
 * and method. Every other Driver method passes straight to the wrapped driver.
 */
package kd.bos.security;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Stands in DriverManager for each JDBC driver registered there (also 029_ksql's jdbc:ksql:
 * driver, whose connections translate KSQL): refuses connections to customer classes and hands
 * everything else to the driver it wraps.
 */
public final class KDSecurityDriver implements Driver {

    private final Driver driver;

    KDSecurityDriver(Driver driver) {
        this.driver = driver;
    }

    /**
     * The returned Callable swaps every driver DriverManager holds for a KDSecurityDriver.
     */
    public static Callable<Object> injectDrivers() {
        return () -> {
            // Collections.list copies the drivers first, so registering and deregistering inside
            // the loop does not disturb the iteration.
            for (Driver d : Collections.list(DriverManager.getDrivers())) {
                // Drivers that are already wrapped are skipped, so running the Callable twice does
                // not wrap twice.
                if (!(d instanceof KDSecurityDriver)) {
                    // The wrapper is registered before the original is removed, so a driver for
                    // the URL is always present.
                    DriverManager.registerDriver(new KDSecurityDriver(d));
                    DriverManager.deregisterDriver(d);
                }
            }
            return null;
        };
    }

    static void checkCaller(Class<?>... skip) {
        // getCallerMethodName below is called from this same frame, so the depth found here names
        // the matching method, such as cus.Customer#apply in the tests.
        KDCallerInfo caller = KDReflection.getCallerClassUntilNot(skip);
        if (KDReflection.isCustomerClass(caller.getCallerClass())) {
            throw KDReflection.securityException("禁止获取数据连接: " + caller.getCallerClass().getName() + "#"
                    + KDReflection.getCallerMethodName(caller.getCallStackDepth()));
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // DriverManager offers the URL to each driver in turn; returning null for a foreign URL
        // means only a driver that would serve it refuses a customer.
        if (!driver.acceptsURL(url)) {
            return null;
        }
        // The check sits between acceptsURL and the real connect, so nothing is opened for a
        // refused caller.
        checkCaller(KDSecurityDriver.class, DriverManager.class);
        return driver.connect(url, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return driver.acceptsURL(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return driver.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return driver.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return driver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }
}
