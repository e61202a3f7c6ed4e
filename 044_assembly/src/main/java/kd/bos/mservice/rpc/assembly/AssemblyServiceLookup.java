/*
 * Routes each lookup to an extension picked by AssemblyServiceManager. Endpoint and host lookups
 * go to the inside rpc type, and HTTP lookups go to the outside one.
 */
package kd.bos.mservice.rpc.assembly;

import kd.bos.mservice.spi.rpc.MServiceLookup;

public class AssemblyServiceLookup implements MServiceLookup {

	@Override
	public <T> T lookup(Class<T> interfaceDef, String endpoint) {
		return AssemblyServiceManager.getInsideServiceLookup().lookup(interfaceDef, endpoint);
	}

	@Override
	public <T> T lookupEndpoint(Class<T> interfaceDef, String host) {
		return AssemblyServiceManager.getInsideServiceLookup().lookupEndpoint(interfaceDef, host);
	}
	
	@Override
	public <T> T lookupHttp(Class<T> interfaceDef, String serverUrl, String apiVersion) {
		// The server URL and API version pass through unchanged.
		return AssemblyServiceManager.getOutsideServiceLookup().lookupHttp(interfaceDef, serverUrl, apiVersion);
	}
}
