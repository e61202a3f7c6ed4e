/*
 * Resolves the metric dictionary reader and the query service for a storage type through Dubbo's
 * ExtensionLoader. It caches one instance per type in static maps that every loader object shares.
 * The no-argument variants read the storage type from the config store on each call and throw
 * KDException when it is blank, so that key must be configured before they are used. A config hook
 * for the same key is registered once, when the class is initialised.
 */
package kd.bos.eye.api.unifiedmetrics.impl;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.eye.api.config.UnifiedConfigHandler;
import kd.bos.eye.api.config.service.UnifiedConfigHookService;
import kd.bos.eye.api.unifiedmetrics.MetricMetaReader;
import kd.bos.eye.api.unifiedmetrics.MetricSpiServiceLoader;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.spi.MetricQueryService;
import kd.bos.util.StringUtils;

public class MetricSpiServiceLoaderImpl implements MetricSpiServiceLoader {

    /**
     * Keyed by storage type. computeIfAbsent on a ConcurrentHashMap runs the Dubbo lookup only
     * while no entry exists for that key, so concurrent callers share one instance per type.
     */
    private static Map<String, MetricMetaReader> readerMap = new ConcurrentHashMap<>();
    private static Map<String, MetricQueryService> queryServiceMap = new ConcurrentHashMap<>();

    static {
        // Runs once at class load, so the hook is in place as soon as any loader is used.
        UnifiedConfigHandler.registHookService("monitor.dashboard.metric.storage.type", new MetricsStorageConfigHook());
    }

    @Override
    public MetricMetaReader loadMetaReader() {
        String storageType = getStorageType();
        return loadMetaReader(storageType);
    }

    @Override
    public MetricMetaReader loadMetaReader(String metricStorageType) {
        MetricMetaReader provider = readerMap.computeIfAbsent(metricStorageType,
                (k) -> ExtensionLoader.getExtensionLoader(MetricMetaReader.class).getExtension(metricStorageType));
        return provider;
    }

    @Override
    public MetricQueryService loadQueryService() {
        return loadQueryService(getStorageType());
    }

    @Override
    public MetricQueryService loadQueryService(String metricStorageType) {
        MetricQueryService service = queryServiceMap.computeIfAbsent(metricStorageType,
                (k) -> ExtensionLoader.getExtensionLoader(MetricQueryService.class).getExtension(metricStorageType));
        return service;
    }

    /**
     * 获取指标存储类型
     */
    private static String getStorageType() {
        // Read fresh on every call rather than cached here, so a changed setting applies to the
        // next lookup. Switching back to an earlier type reuses the instance already cached for
        // it.
        String storageType = ConfigDbHelper.getValueByKey("monitor.dashboard.metric.storage.type");
        if (StringUtils.isEmpty(storageType)) {
            throw new KDException("The [monitor.dashboard.metric.storage] is not configured.");
        }
        return storageType;
    }

    /**
     * Hook registered for the storage-type key. beforeSave defers to the interface's default
     * behaviour.
     */
    private static class MetricsStorageConfigHook implements UnifiedConfigHookService {

        @Override
        public String beforeSave(String key, UnifiedConfigHandler.ConfigParam configParam, HttpExchange exchange) throws Exception {
            return UnifiedConfigHookService.super.beforeSave(key, configParam, exchange);
        }

        @Override
        public void afterSave(String key, UnifiedConfigHandler.ConfigParam configParam, HttpExchange exchange) throws Exception {

        }
    }

}
