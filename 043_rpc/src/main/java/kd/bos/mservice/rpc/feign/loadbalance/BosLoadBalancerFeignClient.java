/*
 * Extends Spring Cloud's blocking load-balanced Feign client with a handshake. The parent calls
 * buildRequest after it has picked a node and rebuilt the URL. buildRequest throws
 * NodeRefusedException for a refusing node, and execute catches it and calls the parent again for
 * a fresh pick.
 */
package kd.bos.mservice.rpc.feign.loadbalance;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kd.bos.mservice.rpc.handshake.ClientTypeEnum;
import kd.bos.mservice.rpc.handshake.HandshakeServiceFactory;
import kd.bos.mservice.rpc.handshake.client.impl.ApacheHttpHandshakeClient;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;

import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.loadbalancer.FeignBlockingLoadBalancerClient;

/**
 * Feign's load-balanced client (the host of the call's URL is the service id that Spring Cloud
 * LoadBalancer picks a node for), which first shakes hands with the picked node when a handshake
 * client was created: a node that refuses is passed over and another pick is made, up to
 * {@value #PICKS} picks; then the call ends as 503 Service Unavailable.
 */
public class BosLoadBalancerFeignClient extends FeignBlockingLoadBalancerClient {

	private static final int PICKS = 3;

	public BosLoadBalancerFeignClient(Client delegate, LoadBalancerClient loadBalancerClient,
			LoadBalancerClientFactory loadBalancerClientFactory) {
		super(delegate, loadBalancerClient, loadBalancerClientFactory);
	}

	@Override
	public Response execute(Request request, Request.Options options) throws IOException {
		// pick counts attempts from 1, and only a refusal loops; a response or any other exception
		// leaves at once. With PICKS 3, refusals on picks 1 and 2 retry, and a third refusal gives
		// the 503.
		for (int pick = 1;; pick++) {
			try {
				return super.execute(request, options);
			} catch (NodeRefusedException e) {
				if (pick == PICKS) {
					// The refusal message becomes the 503 body, so Feign gets an ordinary response
					// rather than NodeRefusedException.
					return Response.builder().request(request).status(503).reason("Service Unavailable")
							.headers(Collections.emptyMap()).body(e.getMessage(), StandardCharsets.UTF_8).build();
				}
			}
		}
	}

	@Override
	protected Request buildRequest(Request request, String reconstructedUrl) {
		// get returns null when no APACHE_HTTP handshake client was created, and the node is then
		// used without asking.
		ApacheHttpHandshakeClient handshake = HandshakeServiceFactory.get(ClientTypeEnum.APACHE_HTTP);
		// NORMAL and BUSY both pass; only REFUSE turns the node away.
		if (handshake != null && handshake.handShake(URI.create(reconstructedUrl)) == HandShakeStatus.REFUSE) {
			throw new NodeRefusedException("The node of " + reconstructedUrl + " refuses calls");
		}
		return super.buildRequest(request, reconstructedUrl);
	}

	/**
	 * Unchecked so it can leave buildRequest, which declares no exceptions, and reach execute's
	 * catch through the parent's execute.
	 */
	private static class NodeRefusedException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		NodeRefusedException(String message) {
			super(message);
		}
	}
}
