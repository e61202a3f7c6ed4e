/*
 * Supplies the Feign Client bean. It is active unless feign.config.auto is set to something other
 * than "true", and only when neither the Ribbon load balancer class nor KdApacheHttpClient is on
 * the classpath. Whichever transport is chosen, it is wrapped in BosLoadBalancerFeignClient
 * together with the Spring Cloud load balancer beans. A JVM system property picks between the JDK
 * transport and a pooled Apache HttpClient.
 */
package kd.bos.mservice.rpc.feign.configuration;

import feign.Client;

import kd.bos.mservice.rpc.feign.httpclient.ApacheHttpClient;
import kd.bos.mservice.rpc.feign.loadbalance.BosLoadBalancerFeignClient;
import kd.bos.mservice.rpc.handshake.ClientTypeEnum;
import kd.bos.mservice.rpc.handshake.HandshakeServiceFactory;
import kd.bos.mservice.rpc.handshake.client.impl.ApacheHttpHandshakeClient;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name = "feign.config.auto", havingValue = "true", matchIfMissing = true)
@ConditionalOnMissingClass({"org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerClient",
        "kd.bos.mservice.rpc.feign.httpclient.KdApacheHttpClient"})
@Configuration
public class FeignDefaultClientConfiguration {
    @Bean
    public Client feignClient(LoadBalancerClient loadBalancerClient, LoadBalancerClientFactory loadBalancerClientFactory) {
        //feign 使用默认的client
        if (Boolean.getBoolean("feign.apacheclient.disable")) {
            // Boolean.getBoolean reads a JVM system property, not a Spring property. The default
            // Feign client gets null SSL factory and hostname verifier arguments, and no handshake
            // client is registered on this path.
            return new BosLoadBalancerFeignClient(new Client.Default(null, null), loadBalancerClient, loadBalancerClientFactory);
        }
        //Apache httpclient
        CloseableHttpClient build = HttpClientBuilder.create()
                .setMaxConnTotal(Integer.parseInt(System.getProperty("httpclient.maxTotal", "200")))
                .setMaxConnPerRoute(Integer.parseInt(System.getProperty("httpclient.maxConnPerRoute", "50")))
                .build();
        // The handshake client and the Feign transport share this one CloseableHttpClient, so both
        // draw connections from the same pool.
        HandshakeServiceFactory.create(ClientTypeEnum.APACHE_HTTP, new ApacheHttpHandshakeClient(build));
        return new BosLoadBalancerFeignClient(new ApacheHttpClient(build), loadBalancerClient, loadBalancerClientFactory);
    }

}
