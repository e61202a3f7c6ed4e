/*
 * Finds a service object by asking the MServiceLookup extension named by this node's RPC type.
 */
package kd.bos.service.lookup;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.spi.rpc.MServiceLookup;

/**
 * Looks services up through the MServiceLookup extension of the node's RPC type, as
 * ServiceRegister registers them.
 */
public class ServiceLookup {

    public static <T> T lookup(Class<T> cls, String appId) {
        // Reads MSERVICE_RPC_TYPE on every call, so a later rewrite of that field takes effect
        // here.
        return ExtensionFactory.getExtensionFacotry(MServiceLookup.class)
                .getExtension(MserviceAssemblyConfig.MSERVICE_RPC_TYPE).lookup(cls, appId);
    }

    /**
     * The app id that a service of this app is registered under: the app itself.
     */
    public static String getServiceAppId(String appId) {
        // Returns its argument unchanged.
        return appId;
    }
}
