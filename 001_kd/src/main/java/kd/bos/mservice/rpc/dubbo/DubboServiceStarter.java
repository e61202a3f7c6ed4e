/*
 * Passes the lifecycle start and end-of-start calls to DubboBeanManager first and
 * DubboHealthManager second.
 */
package kd.bos.mservice.rpc.dubbo;

import kd.bos.mservice.spi.rpc.MServiceStarter;

public class DubboServiceStarter implements MServiceStarter {

	@Override
	public void start(long start) {
		DubboBeanManager.start(start);
		DubboHealthManager.start();
	}

	@Override
	public void endStart() {
		DubboBeanManager.endStart();
		DubboHealthManager.endStart();
	}

}
