/*
 * Holds this node's RPC and discovery types, read once from settings when the class initialises
 * and replaceable later because the fields are public and non-final.
 */
package kd.bos.mservice.config;

import kd.bos.util.SystemProperties;

/**
 * The micro-service RPC and discovery types of this node. The Spring Boot start rewrites them
 * (eureka becomes zookeeper for dubbo and assembly), so they are plain static fields.
 */
public class MserviceAssemblyConfig {

    /**
     * dubbo, feign or assembly (setting mservice.rpc.type, default dubbo); also the name of the
     * MServiceRegister extension that ServiceRegister hands registrations to.
     */
    public static String MSERVICE_RPC_TYPE = SystemProperties.getProperty("mservice.rpc.type", "dubbo");

    /**
     * zookeeper, nacos or eureka (setting mservice.discovery.type, default zookeeper).
     */
    public static String MSERVICE_DISCOVERY_TYPE = SystemProperties.getProperty("mservice.discovery.type", "zookeeper");

    /**
     * Returns the field's current value, so it reflects any rewrite made after class
     * initialisation.
     */
    public static String getMserviceDiscoveryType() {
        return MSERVICE_DISCOVERY_TYPE;
    }
}
