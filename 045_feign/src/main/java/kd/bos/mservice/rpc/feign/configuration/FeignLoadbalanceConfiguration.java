/*
 * Supplies the single Feign client bean, which always wraps an HTTP transport in
 * BosLoadBalancerFeignClient together with Spring Cloud's load balancer client and factory. The
 * configuration is active unless feign.config.auto is set to something other than true, and only
 * when KdApacheHttpClient is on the classpath. A JVM system property chooses between Feign's
 * default client and a pooled Apache client. On the Apache path, the pooled client is also
 * registered with the handshake service.
 */
package kd.bos.mservice.rpc.feign.configuration;

import feign.Client;

import kd.bos.mservice.rpc.feign.httpclient.KdApacheHttpClient;
import kd.bos.mservice.rpc.feign.loadbalance.BosLoadBalancerFeignClient;
import kd.bos.mservice.rpc.handshake.ClientTypeEnum;
import kd.bos.mservice.rpc.handshake.HandshakeServiceFactory;
import kd.bos.mservice.rpc.handshake.client.impl.ApacheHttpHandshakeClient;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name = "feign.config.auto", havingValue = "true", matchIfMissing = true)
@ConditionalOnClass(KdApacheHttpClient.class)
@Configuration
public class FeignLoadbalanceConfiguration {

	@Bean
	public feign.Client feignClient(LoadBalancerClient loadBalancerClient, LoadBalancerClientFactory loadBalancerClientFactory) {

		// Boolean.getBoolean reads a JVM system property and is true only for the text "true"
		// (case ignored), so an absent property selects the Apache path. On this path no handshake
		// client is registered.
		if(Boolean.getBoolean("feign.apacheclient.disable")){
			return new BosLoadBalancerFeignClient(new Client.Default(null, null),
					loadBalancerClient, loadBalancerClientFactory);
		}
		// Pool limits come from system properties and default to 200 connections in total and 50
		// per route. A non-numeric value makes parseInt throw, and bean creation then fails.
		CloseableHttpClient apacheHttpClient = HttpClientBuilder.create()
				// 最大连接数
				.setMaxConnTotal(Integer.parseInt(System.getProperty("mservice.apache.httpclient.maxTotal", "200")))
				// 每个路由的最大连接数
				.setMaxConnPerRoute(Integer.parseInt(System.getProperty("mservice.apache.httpclient.maxConnPerRoute", "50")))
				.build();
		// The handshake client and the Feign transport get the same CloseableHttpClient instance.
		HandshakeServiceFactory.create(ClientTypeEnum.APACHE_HTTP, new ApacheHttpHandshakeClient(apacheHttpClient));
		return new BosLoadBalancerFeignClient(new KdApacheHttpClient(apacheHttpClient), loadBalancerClient,
				loadBalancerClientFactory);
	}

}
