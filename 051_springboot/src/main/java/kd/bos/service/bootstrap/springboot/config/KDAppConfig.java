/*
 * Defines a Spring configuration that scans for servlet components and sets a default
 * load-balancer client configuration. It applies only on Spring Boot booter or assembly setups.
 */
package kd.bos.service.bootstrap.springboot.config;

import kd.bos.mservice.rpc.feign.configuration.FeignDebugRuleAutoConfiguration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.context.annotation.Configuration;

/**
 * The condition holds if mservice.booter.type is exactly springboot, or if mservice.assembly.type
 * contains springboot, e.g. "x,springboot"; the null check skips contains when the assembly type
 * is unset.
 */
@Configuration
@ServletComponentScan
@LoadBalancerClients(defaultConfiguration = FeignDebugRuleAutoConfiguration.class)
@ConditionalOnExpression("#{'springboot'.equals(environment['mservice.booter.type'])"
		+ " || (environment['mservice.assembly.type'] != null && environment['mservice.assembly.type'].contains('springboot'))}")
public class KDAppConfig {

}
