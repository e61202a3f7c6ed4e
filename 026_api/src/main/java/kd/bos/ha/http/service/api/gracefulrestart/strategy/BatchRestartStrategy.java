/*
 * Runs one app's restart batch by batch. It records the app's registered instances, posts a
 * restart to each instance of the batch, then polls the registry until that many
 * instance/start-time pairs are new. The next batch starts only after that wait; a time-out or an
 * interrupt ends the loop early. The finally block always clears the rolling-restart mark of the
 * app named by the last batch reached.
 */
package kd.bos.ha.http.service.api.gracefulrestart.strategy;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.ha.http.service.api.ServiceStatusManage;
import kd.bos.ha.http.service.api.gracefulrestart.GracefulRestartManager;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * Asks every instance of a batch to restart, then waits until as many new instances of the app
 * (an instance id and start time not registered before) as were asked have registered before it
 * goes on with the next batch. A batch that is not back within 20 minutes ends the app's restart,
 * so no further instances go down. The app's rolling-restart mark is removed at the end.
 */
public class BatchRestartStrategy implements RestartStrategy {

    private static final Log log = LogFactory.getLog(BatchRestartStrategy.class);

    private static final long BATCH_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(20);

    @Override
    public void restart(List<List<ServiceInfo>> batchList, GracefulRestartForm form) {
        String appName = null;
        try {
            for (List<ServiceInfo> batch : batchList) {
                // Taken from the batch's first instance, so every batch must hold at least one.
                appName = batch.get(0).getAppName();
                // The snapshot is taken before any post, so instances that come back while the
                // batch is still being posted count as new.
                Set<String> before = registered(appName);
                int asked = 0;
                for (ServiceInfo serviceInfo : batch) {
                    // Only posts that toPostRestart reports as sent are counted; if none are,
                    // asked stays 0 and the wait below passes at once.
                    if (GracefulRestartManager.toPostRestart(serviceInfo, form.getCustomWaitTime())) {
                        asked++;
                    }
                }
                if (!awaitRestarted(appName, before, asked)) {
                    log.warn("rolling restart of {} stopped: the restarted instances did not come back within 20 minutes", appName);
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (appName != null) {
                ServiceStatusManage.finishRollingRestart(appName);
            }
        }
    }

    private static boolean awaitRestarted(String appName, Set<String> before, int asked) throws InterruptedException {
        long deadline = System.currentTimeMillis() + BATCH_TIMEOUT_MILLIS;
        // Keys are instanceId@startTimestamp, so the same instance id registered with a new start
        // time counts as new; with asked 2 and one new key, the loop keeps waiting.
        while (registered(appName).stream().filter(node -> !before.contains(node)).count() < asked) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Polls once a second; the deadline is checked before the sleep, so the wait can pass
            // 20 minutes by up to one poll.
            TimeUnit.SECONDS.sleep(1);
        }
        return true;
    }

    private static Set<String> registered(String appName) {
        return ServiceInfoFactory.get().getServiceList().stream().filter(s -> appName.equals(s.getAppName()))
                .map(s -> s.getInstanceId() + "@" + s.getStartTimestamp()).collect(Collectors.toSet());
    }
}
