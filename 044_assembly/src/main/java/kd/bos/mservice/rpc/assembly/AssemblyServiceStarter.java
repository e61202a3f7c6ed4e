/*
 * Starts each configured rpc type's starter in assemble.rpc.types order, passing the same
 * continueTimeMillis. endStart then finishes them in that order, rebuilding the starter list on
 * each call.
 */
package kd.bos.mservice.rpc.assembly;

import java.util.List;

import kd.bos.mservice.spi.rpc.MServiceStarter;

public class AssemblyServiceStarter implements MServiceStarter {

	@Override
	public void start(long continueTimeMillis) {
		List<MServiceStarter> serviceStarters = AssemblyServiceManager.getServiceStarters();
		for (MServiceStarter starter : serviceStarters) {
			starter.start(continueTimeMillis);

		}
	}

	@Override
	public void endStart() {
		List<MServiceStarter> serviceStarters = AssemblyServiceManager.getServiceStarters();
		for (MServiceStarter starter : serviceStarters) {
			starter.endStart();
		}
	}

}
