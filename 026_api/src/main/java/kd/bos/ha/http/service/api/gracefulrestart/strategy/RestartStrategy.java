/*
 * Each inner list is one batch of one app's instances; the form supplies settings such as the
 * per-node wait time.
 */
package kd.bos.ha.http.service.api.gracefulrestart.strategy;

import java.util.List;

import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * Restarts the batches of one app's instances.
 */
public interface RestartStrategy {

    void restart(List<List<ServiceInfo>> batchList, GracefulRestartForm form);
}
