/*
 * Sends each call to the first invoker that reports itself available, in list order, and never
 * uses the load balancer. If none is available it pauses about 100 ms and scans the list once
 * more. After that it fails with an RpcException that lists the instance ids of all invokers.
 */
package com.alibaba.dubbo.rpc.cluster.support;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.Directory;
import com.alibaba.dubbo.rpc.cluster.LoadBalance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.DubboErrorCode;
import kd.bos.util.resource.Resources;

/**
 * 只要有一个应用的依赖提供者可靠，就return该可靠的值
 *
 */
public class AvailableCluster implements Cluster {

    /**
     * Name under which this cluster strategy is looked up.
     */
    public final static String NAME = "available";

    @Override
    public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
        return new AbstractClusterInvoker<T>(directory) {
            @Override
            public Result doInvoke(Invocation invocation, List<Invoker<T>> invokers, LoadBalance loadbalance) throws RpcException {
                // Only list order decides which invoker is used; the first available one takes
                // every call.
                for (Invoker<T> invoker : invokers) {
                    if (invoker.isAvailable()) {
                        // An exception from invoke goes straight to the caller; the next invoker
                        // is not tried.
                        return invoker.invoke(invocation);
                    }
                }

                //没有可用的连接时等待100ms后重试，以应对启动时网络层面的连接问题
                LockSupport.parkNanos(100000000L);
                for (Invoker<T> invoker : invokers) {
                    if (invoker.isAvailable()) {
                        return invoker.invoke(invocation);
                    }
                }
                // An invoker without an instance.id parameter appears as "null" in the message.
                List<String> mserviceInstanceIdList = new ArrayList<>(invokers.size());
                for (Invoker<T> invoker : invokers) {
                    mserviceInstanceIdList.add(invoker.getUrl().getParameter("instance.id"));
                }
                // The localized prefix is joined with List.toString output, for example "[a, b]".
                String message = Resources.getString("服务不可用, invoker列表为:", "AvailableCluster_0", "bos-dubboservice", new Object[0]) + mserviceInstanceIdList;
                throw new RpcException(DubboErrorCode.consumerProviderNetworkClose.getCode(), message);
            }
        };
    }
    private String removeIpAndPort(String oldStr) {
        //匹配的正则表达式
        String regex2 = "([zookeeper://])(\\w{1,30}(\\.)?){1,6}:(\\d+)";
        Pattern p = Pattern.compile(regex2);
        Matcher m = p.matcher(oldStr);
        if (m.find()) {
            oldStr = oldStr.replace(m.group(), "********");
        }
        return oldStr;
    }

}
