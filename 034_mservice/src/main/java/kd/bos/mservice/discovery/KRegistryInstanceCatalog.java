/*
 * Process-wide map of this node's service defines, keyed by service name.
 */
package kd.bos.mservice.discovery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * The service defines this node declares, by service name, kept for the registry instance.
 */
public class KRegistryInstanceCatalog {

    private static final Map<String, MServiceDefineMeta> defines = new ConcurrentHashMap<>();

    public static void registerDefineMeta(MServiceDefineMeta define) {
        // A define whose name is already stored replaces the earlier one; a null name throws,
        // because ConcurrentHashMap rejects null keys.
        defines.put(define.getServiceName(), define);
    }
}
