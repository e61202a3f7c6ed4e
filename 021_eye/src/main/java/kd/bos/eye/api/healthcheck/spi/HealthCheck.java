/*
 * Implementations are chosen by HealthCheckConfig from the request's type and run by
 * ClusterHealthCheckHandler.
 */
package kd.bos.eye.api.healthcheck.spi;

import java.util.List;

/**
 * One kind of health check; each result is one checked target.
 */
public interface HealthCheck {

    List<CheckResult> check();
}
