/*
 * Returns a ProcessListExecutor for a database type, loaded through Dubbo's extension loader and
 * keyed by the type name. getInstance gives one lazily created factory through a holder class. The
 * cache is static, so every caller shares the loaded executors.
 */
package kd.bos.eye.api.dbmonitor;

import com.alibaba.dubbo.common.extension.ExtensionLoader;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.dbmonitor.service.ProcessListExecutor;

public class ProcessListExecutorFactory {


    private static final ConcurrentHashMap<String, ProcessListExecutor> EXECUTOR_CACHE = new ConcurrentHashMap<>(6);

    public static ProcessListExecutorFactory getInstance() {
        return Hold.dbConnectionFactory;
    }

    private static class Hold {
        private static final ProcessListExecutorFactory dbConnectionFactory = new ProcessListExecutorFactory();
    }

    /**
     * computeIfAbsent runs the loader at most once per dbType and then serves the cached executor.
     * A null dbType throws NullPointerException from ConcurrentHashMap.
     */
    public ProcessListExecutor create(String dbType) {

        ProcessListExecutor executor = EXECUTOR_CACHE.computeIfAbsent(dbType,
                k -> ExtensionLoader.getExtensionLoader(ProcessListExecutor.class).getExtension(dbType)
        );
        return executor;
    }

}
