/*
 * Registers consumers and services by the transport protocol found in the selection info. "rpc"
 * goes to the inside register and "http" goes to the outside register. Any other value registers
 * with every configured rpc type, in list order.
 */
package kd.bos.mservice.rpc.assembly;

import java.util.List;

import kd.bos.mservice.common.codec.TypeDefines;
import kd.bos.mservice.spi.rpc.MServiceRegister;

public class AssemblyServiceRegister implements MServiceRegister {

	@Override
	public void registerConsumer(String endpoint, String serviceSelectInfo) {
		MServiceRegister mregister = getRegister(serviceSelectInfo);
		if (mregister != null) {
			mregister.registerConsumer(endpoint, serviceSelectInfo);
		}else {
			// no protocol given: register with every rpc type
			List<MServiceRegister> serviceRegisters = AssemblyServiceManager.getServiceRegisters();
			for (MServiceRegister register : serviceRegisters) {
				register.registerConsumer(endpoint, serviceSelectInfo);
			}
		}
	}

	@Override
	public void registerService(String endpoint, String serviceSelectInfo) {
		MServiceRegister mregister = getRegister(serviceSelectInfo);
		if (mregister != null) {
			mregister.registerService(endpoint, serviceSelectInfo);
		}else {
			// no protocol given: register with every rpc type
			List<MServiceRegister> serviceRegisters = AssemblyServiceManager.getServiceRegisters();
			for (MServiceRegister register : serviceRegisters) {
				register.registerService(endpoint ,serviceSelectInfo);
			}
		}
	}

	/**
	 * Returns null for an unrecognised protocol, which both callers take as the signal to register
	 * everywhere. For example, "http" picks the type named by assemble.rpc.outside, which defaults
	 * to the second listed type, feign.
	 */
	private MServiceRegister getRegister(String serviceSelectInfo) {
		String transProtocolType = TypeDefines.TransProtocolTypes.getTransProtocolType(serviceSelectInfo);
		if ("rpc".equals(transProtocolType)) {
			return AssemblyServiceManager.getInsideServiceRegister();
		} else if ("http".equals(transProtocolType)) {
			return AssemblyServiceManager.getOutsideServiceRegister();
		}
		return null;
	}

	/**
	 * Reports HTTP support because outside registration is routed through
	 * getOutsideServiceRegister.
	 */
	public boolean supportHttp() {
		return true;
	}
}
