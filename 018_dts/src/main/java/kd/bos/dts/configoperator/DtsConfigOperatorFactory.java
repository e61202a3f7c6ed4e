/*
 * Resolves the "default" DtsConfigOperator extension once and caches it. The extension factory is
 * obtained at class initialization, before any call to getDefault.
 */
package kd.bos.dts.configoperator;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;

public class DtsConfigOperatorFactory {

    private static ConcurrentHashMap<String, DtsConfigOperator> map = new ConcurrentHashMap<>(1);

    private static ExtensionFactory<DtsConfigOperator> factory;

    static {
        factory = ExtensionFactory.getExtensionFacotry(DtsConfigOperator.class);
    }

    public static DtsConfigOperator getDefault() {
        // If the lookup returns null, computeIfAbsent stores nothing, so the next call tries
        // again.
        DtsConfigOperator dtsConfigOperator = map.computeIfAbsent("default", x -> {
            return (DtsConfigOperator) factory.getExtension(x, false);
        });
        return dtsConfigOperator;
    }

}
