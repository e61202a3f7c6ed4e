/*
 * Returns a SqlKiller for a database type, loaded once through Dubbo's extension loader and then
 * cached in a static map. The single factory instance is created lazily by a holder class.
 */
package kd.bos.eye.api.dbmonitor;

import com.alibaba.dubbo.common.extension.ExtensionLoader;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.dbmonitor.service.SqlKiller;

public class SqlKillerFactory {

    private static final ConcurrentHashMap<String, SqlKiller> EXECUTOR_CACHE = new ConcurrentHashMap<>(3);



    public static SqlKillerFactory getInstance() {
        return SqlKillerFactory.Hold.dbConnectionFactory;
    }

    private static class Hold {
        private static final SqlKillerFactory dbConnectionFactory = new SqlKillerFactory();
    }

    /**
     * The first call for a given dbType loads the extension; later calls return the same cached
     * killer. A null dbType is rejected by ConcurrentHashMap.
     */
    public SqlKiller create(String dbType) {

        SqlKiller killer = EXECUTOR_CACHE.computeIfAbsent(dbType,
                k -> ExtensionLoader.getExtensionLoader(SqlKiller.class).getExtension(dbType)
        );
        return killer;
    }
}
