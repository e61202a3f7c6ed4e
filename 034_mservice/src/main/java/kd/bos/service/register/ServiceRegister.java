/*
 * Forwards provider and consumer registrations, each a name plus its config text, unchanged to an
 * MServiceRegister extension; the class holds no state of its own.
 */
package kd.bos.service.register;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.spi.rpc.MServiceRegister;

/**
 * Registers providers and consumers with the RPC layer: the MServiceRegister extension named by
 * the node's RPC type (MserviceAssemblyConfig.MSERVICE_RPC_TYPE). The config text is properties
 * text such as "interface=..\nclass=..\ntransProtocolType=rpc".
 */
public class ServiceRegister {

    public static void registerService(String name, String config) {
        getRegister().registerService(name, config);
    }

    public static void registerConsumer(String name, String config) {
        getRegister().registerConsumer(name, config);
    }

    private static MServiceRegister getRegister() {
        // Fetched through ExtensionFactory on each call rather than kept in a field, and keyed by
        // the MSERVICE_RPC_TYPE constant, so both methods reach the same register type.
        return ExtensionFactory.getExtensionFacotry(MServiceRegister.class)
                .getExtension(MserviceAssemblyConfig.MSERVICE_RPC_TYPE);
    }
}
