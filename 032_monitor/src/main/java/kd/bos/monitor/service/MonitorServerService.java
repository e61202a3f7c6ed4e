/*
 * Lifecycle service that starts the monitor HTTP server and then advertises this node. start
 * launches MonitorServerMain and schedules two repeating tasks on a shared two-thread pool. One is
 * a Runner that is given the ZooKeeper node path and the node's JSON, repeating every 30 seconds.
 * The other is a LivingKeeper heartbeat to Redis every 3 seconds. stop cancels both tasks but
 * leaves the pool running, so start can schedule them again.
 */
package kd.bos.monitor.service;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContextCreator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.monitor.MonitorServerMain;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.mservice.appsplit.service.Runner;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

public class MonitorServerService implements Service {

    private static int PID = -1;
    /**
     * The pool is static and never shut down, so its threads are shared by every instance of this
     * service.
     */
    private static ScheduledExecutorService  es = Executors.newScheduledThreadPool(2, new ThreadFactory() {
        private AtomicInteger atomicInteger = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MonitorRegistryServcie-" + atomicInteger.incrementAndGet());
        }
    });

    private boolean started = false;
    private ScheduledFuture<?> registryFuture;
    private ScheduledFuture<?> livingFuture;

    public static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }

    /**
     * The PID is computed on first call and cached. Later calls return the cached value, including
     * 0 after a failure.
     */
    public static int getPid() {
        if (PID < 0) {
            try {
                RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                String name = runtime.getName();
                // A runtime name such as "1234@host" yields 1234. A name without '@' makes
                // substring throw, and the PID becomes 0.
                PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
            } catch (Exception e) {
                PID = 0;
            }
        }
        return  PID;
    }

    @Override
    public String getName() {
        return "MonitorServerService";
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public void start() {
        try {
            OperationContextCreator.getOrCreateForBos();
            // If the HTTP server fails to start, a KDException is thrown before any registration
            // is scheduled, and started stays false.
            MonitorServerMain.start();
        }catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, "MonitorServerService start exception!" );
        }
        String zookeeper = System.getProperty("configUrl");
        String path = getRootPath();
        NodeInfo info = MonitorConfig.getNodeInfo();
        try {
            // The node name is the instance id followed by the IP in parentheses. It is stored
            // back into info before info is serialized, so the JSON contains its own path.
            String nodePath = path + "/" + info.getInstanceId() + "(" + info.getIp() + ")";
            info.setNodePath(nodePath);
            // Both tasks start immediately. Each later run waits the delay after the previous run
            // finishes.
            registryFuture = es.scheduleWithFixedDelay(new Runner(path, nodePath, zookeeper, JSONUtils.toString(info)), 0, 30, TimeUnit.SECONDS);
            int intervalSecond = 3;
            // Constructing LivingKeeper prunes stale Redis entries synchronously here. Heartbeats
            // then refresh every 3 seconds.
            livingFuture = es.scheduleWithFixedDelay(new LivingKeeper(info.getInstanceId(), info.getIp(), info.getWebPort(), intervalSecond), 0, intervalSecond, TimeUnit.SECONDS);
        } catch(Exception e){
            throw new KDException(e, BosErrorCode.bOS, "MonitorServerService start exception!" );
        }
        this.started = true;
    }

    @Override
    public void stop() {
        if (registryFuture != null) {
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            registryFuture.cancel(false);
            registryFuture = null;
        }
        if (livingFuture != null) {
            livingFuture.cancel(false);
            livingFuture = null;
        }
        this.started = false;
    }
}
