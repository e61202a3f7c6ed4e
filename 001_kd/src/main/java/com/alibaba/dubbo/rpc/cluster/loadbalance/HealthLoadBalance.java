/*
 * Picks one invoker by giving each a numeric load score and choosing the lowest, with random
 * choice among ties. The score starts as the remote instance's health level and is replaced by
 * large sentinel values that push an invoker toward the end. In order from last to first, these
 * are a broken handshake, active calls over a per-instance cap, and health level -1 within a
 * minute of the invoker first being seen. serverStartTimestamp is shared by all selections on this
 * balancer and records when each provider identity first appeared.
 */
package com.alibaba.dubbo.rpc.cluster.loadbalance;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcStatus;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;

/**
 * @Description 健康负载策略：根据实例健康度、活动数和握手状态选择负载最低的invoker
 */
public class  HealthLoadBalance extends AbstractLoadBalance {

    /**
     * Name under which this strategy is looked up.
     */
    public static final String NAME = "healthactive";

    private final SecureRandom random = new SecureRandom();

    /**
     * Read once per balancer from the JETTY_MAXTHREADS system property, default 200; a non-numeric
     * value throws NumberFormatException on construction.
     */
    private Integer maxThreads=Integer.parseInt(System.getProperty("JETTY_MAXTHREADS","200"));

    /**
     * Keyed by URL identity string; entries are only added, one per distinct provider ever seen.
     */
    private Map<String, Long> serverStartTimestamp = new ConcurrentHashMap(2);

    private static final Logger logger = LoggerFactory.getLogger(HealthLoadBalance.class);

    @Override
    protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        // Number of invokers
        int length = invokers.size();

        // The lowest active number，初始值为-2
        double leastLoad = -2;

        // The number of invokers having the same lowest active number
        int leastCount = 0;

        // The index of invokers having the lowest active number
        int[] leastIndexs = new int[length];

        //每个实例允许的最大活动数：最大线程数除以(实例数+1)
        int invokerMaxThread = maxThreads / (length + 1);

        // 每个invoker都会过来比较
        for (int i = 0; i < length; i++) {

            Invoker<T> invoker = invokers.get(i);
            URL invokeurl = invoker.getUrl();
            //此请求对应的远程服务器当前的健康度
            int remoteHealthLeve = ClusterHealth.getHealth(invokeurl.getParameter("default.instance.id"));
            // 获取protocol下的invoker的调用计数(调用计数是用来做负载均衡的因子)
            RpcStatus rpcstatus = RpcStatus.getStatus(invokeurl, invocation.getMethodName());
            //缓存首次见到该实例的时间作为启动时间
            long startTime = serverStartTimestamp.computeIfAbsent(invokeurl.toIdentityString(), k -> Long.valueOf(System.currentTimeMillis()));

            // Outside the sentinel cases, the active count matters only through the cap. For
            // example, 3 invokers with maxThreads 200 give a cap of 200/4 = 50, and an invoker
            // with health 0 and 10 active calls scores 0.
            double activeLoad = remoteHealthLeve;
            int rpcActive=rpcstatus.getActive();
            //如果握手失败过，则排在最后
            if (rpcstatus.isHandShakeBreaked()) {
                // The three sentinels keep a strict order: a broken handshake ranks behind
                // over-cap, which ranks behind a starting instance.
                activeLoad = 2147483647; //int最大值
            }else if(rpcActive > invokerMaxThread)
            {
                activeLoad = 2147483646; //int最大值-1
            } else if (activeLoad == -1) {
                // Applies only to health level -1; the delay is on unless the property is set to
                // something other than "true".
                if("true".equals(System.getProperty("dubbo.loadbalance.delayinvokewhenstarted","true"))){
                    // Within 60000 ms of the first sighting, the invoker scores 2147483645 and is
                    // picked only if every other invoker is a sentinel case.
                    if(System.currentTimeMillis()-startTime<60000){
                        activeLoad = 2147483645; //int最大值-2
                    }else{
                        // After the first minute the score becomes -1 plus active calls, for
                        // example 3 active gives 2, and the status's failedHandShake is called.
                        activeLoad+=rpcActive;
                        rpcstatus.failedHandShake();
                    }
                    logger.info("loadbalance for initialServer,activeLoad is"+activeLoad);
                }else{
                    // With the delay off, an idle level -1 invoker scores -1 + 0 = -1.
                    activeLoad+=rpcActive;
                }

            }
            else{
                //Service busy
                if (rpcstatus.isHandShakeBusy()) { //Service busy
                    // Raises the score to at least the BUSY level, and never lowers it.
                    activeLoad = Math.max(activeLoad, MserviceStatus.Level.BUSY);
                }
            }

            // The -2 start value makes the first invoker always become the initial minimum.
            if (leastLoad == -2 || activeLoad < leastLoad) { // Start from -2 to ensure the first invoker is chosen initially
                leastLoad = activeLoad;
                leastCount = 1;
                leastIndexs[0] = i;
            } else if (activeLoad == leastLoad) {
                // leastIndexs has one slot per invoker, so ties can never overflow it.
                leastIndexs[leastCount++] = i;
            }
        }
        // Choose an invoker from all leastCount invokers
        Invoker<T> chooseInvoker;
        // Two invokers both scoring 0 give leastCount 2, and nextInt(2) picks either index with
        // equal chance.
        if (leastCount == 1) {
            // If we got exactly one invoker having the lowest active number, we don't need to random
            chooseInvoker = invokers.get(leastIndexs[0]);

        } else {
            // If we have more than one invoker having the same lowest active number, we need to random
            chooseInvoker = invokers.get(leastIndexs[random.nextInt(leastCount)]);

        }
        return chooseInvoker;
    }

}
