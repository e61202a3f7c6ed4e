/*
 * Fulfils the starter contract with two empty hooks: start returns at once whatever the timeout,
 * and endStart does nothing, since this side needs no start-up steps of its own.
 */
package kd.bos.mservice.rpc.feign;

import kd.bos.mservice.spi.rpc.MServiceStarter;

/**
 * The {@code feign} RPC starter (mservice.rpc.type=feign, or a type of assembly). The Feign side
 * comes up with the Spring Boot node itself: 051's package scan serves its endpoints and hands the
 * Feign client to FeignServiceLookup, and Spring Cloud registers the node with the services that
 * FeignServiceRegister lists (later ones through RegistryFailedRetry). The node's start has
 * nothing more to do for it.
 */
public class FeignServiceStarter implements MServiceStarter {

	@Override
	public void start(long timeout) {
	}

	@Override
	public void endStart() {
	}
}
