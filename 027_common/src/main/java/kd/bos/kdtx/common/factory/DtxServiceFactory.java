/*
 * Resolves service implementations by name from a static map of service name to implementation
 * class name. The map is seeded with one coordinator entry and extended through putService, and a
 * found class name becomes a singleton via TypesContainer.
 */
package kd.bos.kdtx.common.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class DtxServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("TransCoordinatorService","kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl");
    }

    public static <T> T getService(Class<T> clazz) {
        // Keys by simple class name, so any class named TransCoordinatorService maps to the seeded
        // entry.
        return (T) getService(clazz.getSimpleName());
    }

    public static void putService(String serviceName, String serviceImpl) {
        serviceMap.put(serviceName,serviceImpl);
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name throws, naming the service and the current app.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到","KdtxServiceFactory_0","bos-kdtx-common"),serviceName,appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
