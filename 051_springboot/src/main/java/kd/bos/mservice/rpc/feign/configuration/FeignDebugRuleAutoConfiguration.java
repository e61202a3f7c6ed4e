package kd.bos.mservice.rpc.feign.configuration;

/**
 * The default configuration of every Feign load-balancer client (KDAppConfig). A debug session's
 * calls already look up the debug app group, as in Dubbo's debug router, so every instance stays
 * and the balancer's own choice applies.
 */
public class FeignDebugRuleAutoConfiguration {
}
