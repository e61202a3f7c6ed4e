/*
 * Drives rolling and single-node graceful restarts of services found through ServiceInfoFactory.
 * toRestart checks the request. Then, on a one-off background thread, it skips services that are
 * gone or already rolling-restarting and submits one task per remaining service to a shared
 * bounded pool. There the instances are split into batches by parallel type and given to a restart
 * strategy. toRestartAllServer makes the application running this code restart last: other
 * services go first, then each other instance of this app receives a singleRestart HTTP request,
 * and finally this instance stops itself.
 */
package kd.bos.ha.http.service.api.gracefulrestart;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.ha.http.service.api.GracefulRestartHandler;
import kd.bos.ha.http.service.api.ServiceStatusManage;
import kd.bos.ha.http.service.api.gracefulrestart.enums.ParallelType;
import kd.bos.ha.http.service.api.gracefulrestart.strategy.RestartStrategyFactory;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.ha.manager.ServerManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

public class GracefulRestartManager {
    private static final Log log = LogFactory.getLog(GracefulRestartHandler.class);

    /**
     * Read once when the class loads and used as the pool's maximum size, so it must parse as an
     * int.
     */
    private static final String maxPoolCount = System.getProperty("monitor.graceful.pool.appname.max.count", "10");
    /**
     * Every handleRestart task from every request runs here, with core size 0 and the configured
     * maximum.
     */
    private static final ThreadPool pool = ThreadPools.newCachedThreadPool("MonitorGracefulRestartAppName", 0, Integer.parseInt(maxPoolCount));


    public static void toRestart(final GracefulRestartForm gracefulRestartForm) {
        String[] tempAppNameArr = null;
        if (gracefulRestartForm != null) {
            tempAppNameArr = gracefulRestartForm.getSelectAppNames();
        }
        // This is checked synchronously so the caller gets the exception; the task below runs
        // later and reads the names from the form again.
        if (tempAppNameArr == null || tempAppNameArr.length == 0) {
            throw new KDException(ResManager.loadKDString("请选择需要滚动重启的服务",
                    "GracefulRestartHandler_0", "bos-ha", new Object[0]));
        }

//优雅重启
        ThreadPools.executeOnce("MonitorScrollRestart-toRestart", () -> {
            String[] appNameArr = gracefulRestartForm.getSelectAppNames();
            for (String appName : appNameArr) {
                // Each name is checked when the task runs, so a service that went offline after
                // the request is skipped with a warning instead of failing the others.
                final List<ServiceInfo> currentAppNameList = getAppNameList(appName);
                if (currentAppNameList == null || currentAppNameList.size() == 0) {
                    log.warn("服务{}不存在或服务已经下线", appName);
                    continue;
                }
                //判断待重启的服务是否触发过优雅重启,如果已经重启,则排除这些服务
                if (ServiceStatusManage.isRollingRestarting(appName, true)) {
                    log.warn(appName + ResManager.loadKDString(" :正在优雅重启中，请勿重复选择...",
                            "GracefulRestartManager_1", "bos-ha", new Object[0]));
                    continue;
                }
                handleRestart(pool, appName, gracefulRestartForm);
            }
        });
    }


    /**
     * 优雅重启
     */
    private static void handleRestart(final ThreadPool pool, final String appName, final GracefulRestartForm paramForm) {
        //获取分批方式
        final int parallelType = paramForm.getParallelType();
        // Batching happens inside the pooled task, so the instance list is read when the task
        // runs, not when it is queued.
        pool.execute(() -> {
            final List<List<ServiceInfo>> batchList = getBatch(appName, parallelType);
            RestartStrategyFactory.getRestartStrategy(paramForm).restart(batchList, paramForm);
        });
    }


    /*******接口请求 开始********/
    /**
     * 所有服务调用,容器部署的集群环境使用
     */
    public static void toRestartAllServer(final GracefulRestartForm gracefulRestartForm) {
        // Matching uses equals, so only a selected name identical to the current app name is
        // treated as the current application.
        List<String> containsList = new ArrayList<>();
        List<String> notContainsList = new ArrayList<>();
        // The split uses exact equality with this instance's app name; for example, selecting
        // [web, a, b] while running as web gives containsList [web] and notContainsList [a, b].
        for (String s : gracefulRestartForm.getSelectAppNames()) {
            if (s.equals(Instance.getAppName())) {
                containsList.add(s);
            } else {
                notContainsList.add(s);
            }
        }
        //选中了当前应用时，先重启其他服务，最后重启当前应用
        if (containsList.size() > 0) {
            //其他service先开始
            if (notContainsList.size() > 0) {
                // Overwrites the caller's form so toRestart sees only the other services; this
                // same form is later passed to toRestartWebServer.
                gracefulRestartForm.setSelectAppNames(notContainsList.toArray(new String[0]));
                toRestart(gracefulRestartForm);
                // Waits 5 s, then checks every 10 s until no server is scroll-restarting and then
                // restarts the current app; if 20 minutes (1,200,000 ms) pass first, the loop ends
                // without restarting it.
                ThreadPools.executeOnce("ScrollRestart-WebServerRestarting", () -> {
                    try {
                        TimeUnit.SECONDS.sleep(5);
                        boolean isStop = false;
                        Long lastTime = System.currentTimeMillis();
                        while (!isStop && System.currentTimeMillis() - lastTime < 20 * 60 * 1000) {
                            List<String> list = ServiceStatusManage.getScrollRestartingServers();
                            if (list != null && list.size() > 0) {
                                TimeUnit.SECONDS.sleep(10);
                            } else {
                                isStop = true;
                                //所有api服务启动完毕，重启集群web
                                toRestartWebServer(gracefulRestartForm);
                            }
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                });
            } else {
                // Only the current app was selected, so it restarts immediately.
                toRestartWebServer(gracefulRestartForm);
            }
        } else {
            //未选中当前应用，直接重启所选服务
            if (notContainsList.size() > 0) {
                toRestart(gracefulRestartForm);
            }
        }
    }

    private static void toRestartWebServer(GracefulRestartForm gracefulRestartForm) {
        // Sends a zero-wait restart request to every other instance of this app, then stops the
        // local instance only after all requests are sent.
        final List<ServiceInfo> webList = getAppNameList(Instance.getAppName());
        if (webList == null || webList.isEmpty()) {
            log.warn("不存在当前应用或当前应用已经下线");
        } else {
            for (ServiceInfo serviceInfo : webList) {
                if (!Instance.getInstanceId().equals(serviceInfo.getInstanceId())) {
                    toPostRestart(serviceInfo, 0);
                }
            }
            //重启自己,保证最后重启
            singleNodeGracefulRestart(0);
        }
    }

    /**
     * Posts a singleRestart form with the proxy header to the target's monitor port, where
     * GracefulRestartHandler calls singleNodeGracefulRestart with this wait time. Returns false
     * instead of throwing when the POST fails, after logging the instance and URL.
     */
    public static boolean toPostRestart(ServiceInfo serviceInfo, int getCustomWaitTime) {
        HashMap<String, String> proxyHeader = new HashMap<>(1);
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        final String gracefulRestartUrl = getGracefulRestartUrl(serviceInfo.getHostIp(), serviceInfo.getHostMonitorPort());
        try {
            log.info("AppName: {} start rollingRestart,the url {}", serviceInfo.getAppName(), gracefulRestartUrl);
            GracefulRestartForm gracefulRestartForm = new GracefulRestartForm();
            gracefulRestartForm.setAction("singleRestart");
            gracefulRestartForm.setCustomWaitTime(getCustomWaitTime);
            String param = JSONUtils.toString(gracefulRestartForm);
            //请求优雅重启
            EyeHttpClients.postjson(gracefulRestartUrl, proxyHeader, param, 5000, 10000);
            return true;
        } catch (final Exception e) {
            log.warn("Restart web,实例: {} start rollingRestart exception,the url {}", serviceInfo.getInstanceId(), gracefulRestartUrl);
            log.warn("Restart web,Start rollingRestart exception", e);
            return false;
        }
    }


    private static String getGracefulRestartUrl(String ip, String port) {
        return "http://" + ip + ":" + port + "/monitor/goldeye/gracefulRestart";
    }

    /**
     * 获取分批方式
     */
    private static List<List<ServiceInfo>> getBatch(String appName, int parallelType) {
        // ONE gives one instance per batch, HALF gives two batches and ALL gives one batch; an
        // unrecognized type returns an empty list.
        List<List<ServiceInfo>> batchList = new ArrayList<>(1);
        final List<ServiceInfo> currentAppNameList = getAppNameList(appName);
        final ParallelType type = ParallelType.codeOfType(parallelType);
        final int size = currentAppNameList.size();
        if (ParallelType.ONE == type) {
            batchList = Lists.partition(currentAppNameList, 1);
        } else if (ParallelType.HALF == type) {
            if (size == 1) {
                batchList.add(currentAppNameList);
                return batchList;
            }
            // HALF example: 5 instances give firstBatch 2, so batches of 2 and 3; with 2
            // instances, each batch holds one.
            int firstBatch = size / 2;
            firstBatch = firstBatch < 1 ? 1 : firstBatch;
            List<ServiceInfo> firstList = currentAppNameList.subList(0, firstBatch);
            List<ServiceInfo> secondList = currentAppNameList.subList(firstBatch, size);
            batchList.add(firstList);
            batchList.add(secondList);
        } else if (ParallelType.ALL == type) {
            batchList.add(currentAppNameList);
        }
        return batchList;
    }

    /**
     * 监控页面实例重启
     */
    public static void singleNodeGracefulRestart(int customWaitTime) {
        // Runs the graceful stop on a new thread so the HTTP handler that called this can still
        // send its reply.
        Thread thread = new Thread(() -> ServerManager.getManager().GracefulStopServer(customWaitTime), "MonitorSingleNodeGracefulRestartService");
        thread.start();
    }

    /**
     * 检查是否为web节点
     */
    public static void checkIsWebNode(String appName) {
        final List<ServiceInfo> currentAppNameList = getAppNameList(appName);
        if (currentAppNameList == null || currentAppNameList.size() == 0) {
            log.warn("服务{}不存在或服务已经下线", appName);
            return;
        }
        // The first live instance's web-node flag decides for the whole app; an unknown or offline
        // app is only logged and passes.
        final ServiceInfo serviceInfo = currentAppNameList.get(0);
        if (serviceInfo.isWebNode()) {
            throw new KDException(appName + ResManager.loadKDString("为web节点，不允许滚动重启操作，请重新选择.",
                    "GracefulRestartManager_3", "bos-ha", new Object[0]));
        }
    }

    private static List<ServiceInfo> getAppNameList(String appName) {
        // Reads a fresh service list on each call and filters it by exact app name, returning an
        // empty list when nothing matches.
        final List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
        return serviceInfoList.stream().filter(serviceInfo -> serviceInfo.getAppName().equals(appName))
                .collect(Collectors.toList());
    }
}
