/*
 * Resolves the RPC extensions that the assembly classes delegate to. A static block loads the
 * three extension factories and splits the assemble.rpc.types property (default "dubbo,feign")
 * into an ordered type list. The list getters return one extension per listed type. The inside and
 * outside getters pick a single type from a system property, falling back to the first or second
 * list entry.
 */
package kd.bos.mservice.rpc.assembly;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.mservice.spi.rpc.MServiceRegister;
import kd.bos.mservice.spi.rpc.MServiceStarter;

public class AssemblyServiceManager {
	/**
	 * Index 0 is the inside default and index 1 the outside default. The outside getters evaluate
	 * the second entry even when assemble.rpc.outside is set, so they expect at least two types.
	 */
	private static String[] assemRpcTypes;
	private static final int INSIDEINDEX = 0;
	private static final int OUTSIDEINDEX = 1;

	private static ExtensionFactory<MServiceLookup> lookupFactory;
	private static ExtensionFactory<MServiceRegister> registerFactory;
	private static ExtensionFactory<MServiceStarter> servicestarterFactory;
	
	static {
		lookupFactory = ExtensionFactory.getExtensionFacotry(MServiceLookup.class);
		registerFactory = ExtensionFactory.getExtensionFacotry(MServiceRegister.class);
		servicestarterFactory = ExtensionFactory.getExtensionFacotry(MServiceStarter.class);
		initAssemRpcTypes();
	}

	static List<MServiceStarter> getServiceStarters() {
		List<MServiceStarter> serviceStarters = new ArrayList<>(2);
		for (String rpcType : assemRpcTypes) {
			serviceStarters.add(servicestarterFactory.getExtension(rpcType));
		}
		return serviceStarters;
	}
	
	static List<MServiceRegister> getServiceRegisters() {
		List<MServiceRegister> serviceRegisters = new ArrayList<>(2);
		for (String rpcType : assemRpcTypes) {
			serviceRegisters.add(registerFactory.getExtension(rpcType));
		}
		return serviceRegisters;
	}
	
	static MServiceRegister getInsideServiceRegister() {
		// The property is read on every call, so setting it at runtime changes which register is
		// returned.
		String insideRegister = System.getProperty("assemble.rpc.inside", assemRpcTypes[INSIDEINDEX]);
		return registerFactory.getExtension(insideRegister);
	}
	
	static MServiceRegister getOutsideServiceRegister() {
		String outsideRegister = System.getProperty("assemble.rpc.outside", assemRpcTypes[OUTSIDEINDEX]);
		return registerFactory.getExtension(outsideRegister);
	}
	
	static MServiceLookup getInsideServiceLookup() {
		String insideLookup = System.getProperty("assemble.rpc.inside", assemRpcTypes[INSIDEINDEX]);
		return lookupFactory.getExtension(insideLookup);
	}
	
	static MServiceLookup getOutsideServiceLookup() {
		String outsideLookup = System.getProperty("assemble.rpc.outside", assemRpcTypes[OUTSIDEINDEX]);
		return lookupFactory.getExtension(outsideLookup);
	}
	
	private static void initAssemRpcTypes() {
		String assemRpcType = System.getProperty("assemble.rpc.types", "dubbo,feign");
		// Entries are not trimmed, so "dubbo, feign" yields the type " feign".
		assemRpcTypes = assemRpcType.split(",");
	}
}
