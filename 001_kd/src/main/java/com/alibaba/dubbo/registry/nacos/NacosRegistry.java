/*
 * Connects Dubbo's failback registry to a Nacos naming service: provider URLs become Nacos
 * instances, and consumer subscriptions become Nacos lookups that feed provider URL lists back to
 * Dubbo. Registration is asynchronous: doRegister only queues the URL, and a worker thread on the
 * shared scheduler takes each one and registers it. Each consumer subscription is kept in
 * serviceNameMap with a snapshot of the provider instance ids it was last given. A 20-second
 * self-rescheduling task and debounced Nacos events both run doReSubscribeIfNecessary, which
 * compares live instances against those snapshots and client connection state, and subscribes
 * again when they differ.
 */
package com.alibaba.dubbo.registry.nacos;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.support.FailbackRegistry;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.Event;
import com.alibaba.nacos.api.naming.listener.EventListener;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import kd.bos.instance.AppGroup;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryService;
import kd.bos.mservice.rpc.dubbo.rpc.RequestStatus;

/**
 * nacos registry
 */
public class NacosRegistry extends FailbackRegistry {

    // log output
    private static final Logger logger = LoggerFactory.getLogger(NacosRegistry.class);

    /**
     * Protocol given to every provider URL rebuilt from a Nacos instance in buildURL.
     */
    private static final String DEFAULT_PROTOCOL = "dubbo";

    private final SecureRandom random = new SecureRandom();

    /**
     * Counter for checkProviderNodeExists. It starts at a random value in 0..999 so that separate
     * registries do not reach the re-register step on the same call.
     */
    private final AtomicLong index = new AtomicLong(random.nextInt(1000));

    /**
     * One Nacos event listener per service name. It is created on first subscribe and then reused,
     * so a later subscription with the same service name keeps the first one's consumer URL and
     * NotifyListener.
     */
    private final ConcurrentMap<String, EventListener> nacosListeners = new ConcurrentHashMap<String, EventListener>();

    /**
     * Two daemon threads. The register-queue worker holds one thread for the registry's lifetime,
     * so QueryInstancesTask runs on the other.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new NamedThreadFactory("nacos-refresh-instances-task", true));

    private final ConcurrentMap<String, ConsumerUrlNode> serviceNameMap = new ConcurrentHashMap<>();

    /**
     * Metadata keys written in getNacosInstance. The combined address-plus-instance-id value is
     * what isMatch and the protocol client maps look up.
     */
    private static final String ADDRESS_KEY = "address";
    private static final String ADDRESS_INSTANCE_ID_KEY = "address_instance_id";

    private static final String SERVICE_NAME_SEPARATOR = "@@";

    /**
     * 20 seconds in milliseconds: the first delay before QueryInstancesTask runs and the gap
     * between its runs.
     */
    private final long nextQueryTime = TimeUnit.SECONDS.toMillis(20);

    private final TimeUnit nextQueryTimeUnit = TimeUnit.MILLISECONDS;

    /**
     * Bounded buffer of pending registrations between doRegister and the worker thread, with room
     * for 10000 URLs.
     */
    private final LinkedBlockingQueue<URL> registerQueue = new LinkedBlockingQueue<URL>(10000);

    /**
     * Re-registration divisor: checkProviderNodeExists re-registers only on calls where index is a
     * multiple of this. With the default of 60 it is 12, so every twelfth call.
     */
    private final int div = Integer.getInteger("dubbo.failregister.interval", 60) / 5;

    /**
     * default is true
     **/
    private static final boolean isAddGroupInCategoryPath = Boolean.parseBoolean(System.getProperty("dubbo.registry.category.withgourp", "true"));

    /**
     * Rejects an any-host registry address, then starts the register worker and schedules the
     * first instance query. The worker must be running before doRegister calls can be served,
     * because they only enqueue.
     */
    public NacosRegistry(URL url) {
        super(url);

        // If the address in the url is null, the registration may be failed.
        if (url.isAnyHost()) {
            throw new IllegalStateException("registry address == null");
        }

        // serial registration and waiting result
        this.doRegisterQueue();

        // query registry instance. with scheduled delay
        this.queryRegistryInstance();
    }

    @Override
    protected void doUnregister(URL url) {
        // Removes the Nacos instance under the same name registration used: root taken from the
        // URL's side, group defaulting to DEFAULT_GROUP, instance built the same way. Any failure
        // becomes an RpcException for FailbackRegistry.
        try {
            String group = url.getParameter("group");
            if (group == null) {
                url = url.addParameter("group", "DEFAULT_GROUP");
            }
            NacosRegistryService.getNamingService().deregisterInstance(toServiceName(url, url.getParameter("side")), url.getParameter("group"), getNacosInstance(url));
        } catch (Exception | Error e) {
            throw new RpcException("Failed to unregister " + url + " to nacos " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doSubscribe(URL url, final NotifyListener listener) {
        // Subscribes only for consumer-side URLs; other URLs return without error. While the
        // server is not UP it throws, so FailbackRegistry can retry the subscription.
        try {
            if (isAvailable()) {
                String group = url.getParameter("group");
                if (group == null) {
                    url = url.addParameter("group", "DEFAULT_GROUP");
                }

                // Consumers look up the "provider" root, so a consumer of group app1 and interface
                // com.x.Foo queries "provider:app1:com.x.Foo".
                String serviceName = toServiceName(url, "provider");

                if ("consumer".equalsIgnoreCase(url.getParameter("side"))) {
                    doSubscribe(url, listener, serviceName);
                }
            } else {
                throw new IllegalStateException("nacos server status is not UP");
            }

        } catch (Exception | Error e) {
            throw new RpcException("Failed to subscribe " + url + " to nacos:" + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches all instances, notifies the listener, stores the snapshot and attaches the Nacos
     * event listener, in that order. If no instance exists it throws before caching or listening,
     * so nothing is stored for that service. It is also called by doReSubscribeIfNecessary, which
     * catches and logs the failure.
     */
    protected void doSubscribe(URL url, final NotifyListener notifyListener, String serviceName) {
        try {
            String group = url.getParameter("group");
            if (group == null) {
                url = url.addParameter("group", "DEFAULT_GROUP");
            }

            List<Instance> instances = NacosRegistryService.getNamingService().getAllInstances(serviceName, url.getParameter("group"));

            if (CollectionUtils.isEmpty(instances)) {
                throw new RpcException("not exists health instances about serviceName:" + serviceName);
            }

            // Notify happens before caching, so the snapshot holds exactly the URLs the listener
            // was given.
            List<URL> providerUrls = notifySubscriber(url, notifyListener, instances);

            saveLocalCachedMap(serviceName, url, notifyListener, providerUrls);

            subscribeEventListener(serviceName, url, notifyListener);
        } catch (Exception | Error e) {
            throw new RpcException("Failed to subscribe " + url + " to nacos:" + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    private void saveLocalCachedMap(String serviceName, URL url, NotifyListener notifyListener, List<URL> providerUrls) {
        Map<String, String> instanceIdMap = new HashMap<>(8);
        for (URL providerUrl : providerUrls) {
            instanceIdMap.put(providerUrl.getAddress() + providerUrl.getParameter("default.instance.id"), null);
        }

        // Replaces any earlier snapshot for the same group and service name, so re-subscribing
        // refreshes the stored instance ids.
        serviceNameMap.put(url.getParameter("group") + SERVICE_NAME_SEPARATOR + serviceName, new ConsumerUrlNode(url, instanceIdMap, notifyListener));
    }

    private void subscribeEventListener(String serviceName, URL url, final NotifyListener listener) throws NacosException {
        // computeIfAbsent keeps a single listener object per service name. Nacos is still asked to
        // subscribe on every call, with the group taken from this URL.
        EventListener eventListener = nacosListeners.computeIfAbsent(serviceName, k -> new RegistryChildListenerImpl(serviceName, url, listener));
        NacosRegistryService.getNamingService().subscribe(serviceName, url.getParameter("group"), eventListener);
    }

    private List<URL> notifySubscriber(URL url, NotifyListener listener, Collection<Instance> instances) {
        // The returned list is never empty: with no matching provider it holds one empty-protocol
        // URL.
        List<URL> urls = toUrlWithEmpty(url, instances);
        notify(url, listener, urls);
        return urls;
    }

    @Override
    protected void doUnsubscribe(URL url, NotifyListener listener) {
        try {
            String serviceName = toServiceName(url, "provider");
            // Only consumer URLs were subscribed (see doSubscribe), with the listener kept in
            // nacosListeners; their snapshot goes too, so doReSubscribeIfNecessary does not
            // subscribe them again.
            if ("consumer".equalsIgnoreCase(url.getParameter("side"))) {
                // The snapshot key must be built exactly as in saveLocalCachedMap: group,
                // separator, then provider service name.
                serviceNameMap.remove(url.getParameter("group") + SERVICE_NAME_SEPARATOR + serviceName);
                NacosRegistryService.getNamingService().unsubscribe(serviceName, url.getParameter("group"), nacosListeners.get(serviceName));
            }

        } catch (Exception | Error e) {
            throw new RpcException("Failed to subscribe " + url + " to nacos:" + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    /**
     * Builds "root:group:encodedInterface", or "root:encodedInterface" when the group is empty or
     * the system property turns group inclusion off. The "*" interface maps to "/". Example: root
     * provider, group app1, interface com.x.Foo gives "provider:app1:com.x.Foo".
     */
    private String toServicePath(URL url, String root) {
        String name = url.getServiceInterface();
        if ("*".equals(name)) {
            return "/";
        }
        String group = url.getParameter("group");
        if (isAddGroupInCategoryPath && group != null && group.length() > 0) {
            return root + ":" + group + ":" + URL.encode(name);
        } else {
            return root + ":" + URL.encode(name);
        }
    }

    private String toServiceName(URL url, String root) {
        return toServicePath(url, root);
    }

    // check the interval provider node
    @Override
    protected void checkProviderNodeExists() {
        // Copied into a new set so the loops below iterate a fixed snapshot of the registered
        // URLs.
        Set<URL> recoverRegistered = new HashSet<URL>(getRegistered());

        // While the monitor has paused the service, every registered URL is removed from Nacos on
        // each call, and nothing is re-registered.
        if (kd.bos.instance.Instance.isPausedServiceByMonitor()) {
            recoverRegistered.forEach(url -> doUnregister(url));
        } else {
            // 重试次数比例，当前业务1分钟重试一次
            if (index.incrementAndGet() % div == 0) {
                recoverRegistered.forEach(url -> {
                    // 应用在发现源 || 10%
                    if (RequestStatus.isAppRequestFrequency(url.getParameter("group")) || random.nextInt(100) % 10 == 0) {
                        doRegister(url);
                        // Spaces out enqueues by 10 ms so the worker does not get a burst of
                        // re-registrations.
                        LockSupport.parkNanos(10000000); // Wait 10ms
                    }
                });
            }
        }
    }

    @Override
    protected void doRegister(URL url) {
        // Only queues the URL; the Nacos call happens later on the worker thread. An error from
        // Nacos at that point is logged there and does not reach FailbackRegistry's retry.
        try {
            String group = url.getParameter("group");
            if (group == null) {
                url = url.addParameter("group", "DEFAULT_GROUP");
            }

            // The remaining queue capacity is less than 10, remove the earliest half load window
            if (registerQueue.remainingCapacity() < 10) {
                logger.warn("doRegister queue is full and will remove some of the queue");
                int max = registerQueue.size() / 2;
                for (int i = 0; i < max; i++) {
                    registerQueue.poll();
                }
            }

            registerQueue.put(url);
        } catch (Exception | Error e) {
            throw new RpcException("Failed to register " + url + " to nacos " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on the queue worker. When the server status is not UP nothing is registered and no
     * exception is raised, so that URL only gets another chance through checkProviderNodeExists.
     */
    protected void doRegisterInstance(URL url) {
        try {
            // check server status
            if (isAvailable()) {
                NacosRegistryService.getNamingService().registerInstance(toServiceName(url, url.getParameter("side")), url.getParameter("group"), getNacosInstance(url));
            }
        } catch (Exception | Error e) {
            throw new RpcException("Failed to register " + url + " to nacos " + getUrl() + ", cause: " + e.getMessage(), e);
        }
    }

    /**
     * Weight, cluster, enabled flag, ephemeral flag and base metadata come from
     * NacosRegistryConfig. The URL adds address, path, group, instance id and their combined key,
     * which buildURL later turns back into URL parameters.
     */
    private Instance getNacosInstance(URL url) {
        Instance instance = new Instance();
        instance.setIp(url.getIp());
        instance.setPort(url.getPort());
        instance.setWeight(NacosRegistryConfig.getWeight());
        instance.setClusterName(NacosRegistryConfig.getClusterName());

        instance.setEnabled(NacosRegistryConfig.isInstanceEnabled());

        Map<String, String> metadata = NacosRegistryConfig.getMetadata();
        metadata.put(ADDRESS_KEY, url.getAddress());
        metadata.put("path", url.getPath());
        String appId = url.getParameter("group");
        metadata.put("group", url.getParameter("group"));
        metadata.put("default.instance.id", url.getParameter("default.instance.id"));
        metadata.put(ADDRESS_INSTANCE_ID_KEY, url.getAddress() + url.getParameter("default.instance.id"));

        // appgroup is written only when the URL carries a group.
        if (appId != null) {
            metadata.put("appgroup", AppGroup.getRegistyAppGroup(appId));
        }
        instance.setMetadata(metadata);
        instance.setEphemeral(NacosRegistryConfig.isEphemeral());

        return instance;
    }

    @Override
    public void destroy() {
        // The base class runs its own destroy first. Then the snapshots are cleared and the naming
        // service shut down; a failure there is logged, not thrown.
        super.destroy();
        try {
            serviceNameMap.clear();
            NacosRegistryService.getNamingService().shutDown();
        } catch (Exception e) {
            logger.warn("Failed to close nacos client " + getUrl() + ", cause:" + e.getMessage(), e);
        }
    }

    @Override
    public boolean isAvailable() {
        // Only the exact status string "UP" counts as available. Subscribe and queued registration
        // both depend on it.
        return "UP".equals(NacosRegistryService.getNamingService().getServerStatus());
    }

    /**
     * Unlike subscribe, returns an empty list when nothing matches, and passes the group as given,
     * without defaulting it.
     */
    public List<URL> lookup(URL url) {
        try {
            List<URL> urls = new LinkedList<>();

            List<Instance> instances = NacosRegistryService.getNamingService().getAllInstances(toServiceName(url, "provider"), url.getParameter("group"));

            urls.addAll(buildURLs(url, instances));

            return urls;
        } catch (Throwable cause) {
            throw new RpcException("Failed to lookup " + url + " from nacos " + getUrl() + ", cause: " + cause.getMessage(), cause);
        }
    }

    /**
     * Listens for nacos naming events and triggers a delayed re-subscribe check.
     */
    private class RegistryChildListenerImpl implements EventListener {

        /**
         * Debounces Nacos events. Its doNotify ignores the event's instance list and runs the full
         * doReSubscribeIfNecessary check over every cached subscription.
         */
        private final RegistryNotifier notifier;

        private final String serviceName;

        private final URL consumerUrl;

        private final NotifyListener listener;

        public RegistryChildListenerImpl(String serviceName, URL consumerUrl, NotifyListener listener) {
            this.serviceName = serviceName;
            this.consumerUrl = consumerUrl;
            this.listener = listener;
            this.notifier = new RegistryNotifier() {
                @Override
                protected void doNotify(Object rawAddresses) {
                    doReSubscribeIfNecessary();
                }
            };
        }


        @Override
        public void onEvent(Event event) {
            // Only NamingEvent carries instances; other event types are dropped.
            if (event instanceof NamingEvent) {
                NamingEvent e = (NamingEvent) event;
                notifier.notify(e.getInstances());
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RegistryChildListenerImpl that = (RegistryChildListenerImpl) o;
            // Equality covers service name, consumer URL and Dubbo listener.
            return Objects.equals(serviceName, that.serviceName) &&
                    Objects.equals(consumerUrl, that.consumerUrl) &&
                    Objects.equals(listener, that.listener);
        }

        @Override
        public int hashCode() {
            return Objects.hash(serviceName, consumerUrl, listener);
        }
    }

    /**
     * 定时校验是否存在无效的服务，如果存在，把所有服务提供者列表重新获得进行重连接
     */
    private final class QueryInstancesTask implements Runnable {

        @Override
        public void run() {
            // Reschedules only after the check returns, so runs never overlap and start 20 seconds
            // after the previous one ends.
            doReSubscribeIfNecessary();
            //trigger schedule
            scheduler.schedule(this, nextQueryTime, nextQueryTimeUnit);
        }
    }

    /**
     * 校验是否存在有效的subscribe是否存在，如果存在，订阅重新实施
     *
     */
    public void doReSubscribeIfNecessary() {
        // Two passes. The first flags any subscription whose live instances differ from its
        // snapshot, or whose healthy enabled instances lack a connected client. The second, run if
        // anything was flagged, subscribes every cached entry again, not only the flagged ones.
        boolean reSubscribe = false;

        Map<String, ConsumerUrlNode> nodeMap = serviceNameMap;
        for (String key : nodeMap.keySet()) {
            try {
                // Key "app1@@provider:app1:com.x.Foo" splits into service name
                // "provider:app1:com.x.Foo" at index 1 and group "app1" at index 0.
                List<Instance> instances = NacosRegistryService.getNamingService().getAllInstances(key.split(SERVICE_NAME_SEPARATOR)[1], key.split(SERVICE_NAME_SEPARATOR)[0]);
                if (existsValidInstance(instances) || !isMatch(nodeMap.get(key).getInstanceIdMap(), instances)) {
                    reSubscribe = true;
                    // Clears the protocol's valid-client entries for the old snapshot ids before
                    // re-subscribing.
                    clearLocalValidClientMap(nodeMap.get(key).getInstanceIdMap());
                }
            } catch (NacosException e) {
                logger.error("query nacos instances error", e);
            }
        }

        if (reSubscribe) {
            for (String key : nodeMap.keySet()) {
                // doSubscribe rewrites serviceNameMap while this loop runs; ConcurrentHashMap's
                // key iterator tolerates that.
                String serviceName = toServiceName(nodeMap.get(key).getConsumerUrl(), "provider");
                try {
                    doSubscribe(nodeMap.get(key).getConsumerUrl(), nodeMap.get(key).getNotifyListener(), serviceName);
                } catch (Exception e) {
                    logger.error("Failed to subscribe " + nodeMap.get(key).getConsumerUrl() + " to nacos:" + getUrl() + ", cause: " + e.getMessage());
                }
            }
        }
    }

    private boolean isMatch(Map<String, String> map, List<Instance> instances) {
        if (map == null) {
            if (CollectionUtils.isNotEmpty(instances)) {
                return false;
            }
            return true;
        }

        if (map.size() != instances.size()) {
            return false;
        }

        for (Instance instance : instances) {
            if (!map.containsKey(instance.getMetadata().get(ADDRESS_INSTANCE_ID_KEY))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Holds what is needed to subscribe again: the consumer URL (group already defaulted), the
     * snapshot of instance ids and the Dubbo listener.
     */
    private static class ConsumerUrlNode {
        private URL consumerUrl;

        private Map<String, String> instanceIdMap;

        private NotifyListener notifyListener;

        public ConsumerUrlNode(URL consumerUrl, Map<String, String> instanceIdMap, NotifyListener notifyListener) {
            this.consumerUrl = consumerUrl;
            this.instanceIdMap = instanceIdMap;
            this.notifyListener = notifyListener;
        }

        public URL getConsumerUrl() {
            return consumerUrl;
        }

        public Map<String, String> getInstanceIdMap() {
            return instanceIdMap;
        }

        public NotifyListener getNotifyListener() {
            return notifyListener;
        }
    }

    private List<URL> toUrlWithEmpty(URL consumerURL, Collection<Instance> instances) {
        List<URL> urls = buildURLs(consumerURL, instances);
        // Dubbo reads a URL with the empty protocol as "no providers", so listeners clear their
        // list instead of keeping stale providers.
        if (urls.isEmpty()) {
            URL empty = consumerURL.setProtocol("empty").addParameter("category", consumerURL.getParameter("category"));
            urls.add(empty);
        }
        return urls;
    }

    /**
     * Keeps only instances whose rebuilt URL passes UrlUtils.isMatch against the consumer URL. A
     * null or empty collection gives an empty list.
     */
    private List<URL> buildURLs(URL consumerURL, Collection<Instance> instances) {
        List<URL> urls = new ArrayList<>();

        if (null != instances && instances.size() > 0) {
            for (Instance instance : instances) {
                URL url = buildURL(instance);
                if (UrlUtils.isMatch(consumerURL, url)) {
                    urls.add(url);
                }
            }
        }

        return urls;
    }

    private URL buildURL(Instance instance) {
        // Every metadata entry becomes a URL parameter, and a buildTime stamp is added, so two
        // builds of the same instance differ in that parameter.
        URL url = new URL(DEFAULT_PROTOCOL, instance.getIp(), instance.getPort(), (String) instance.getMetadata().get("path"), instance.getMetadata()).addParameter("buildTime", System.currentTimeMillis());
        return url;
    }

    private void doRegisterQueue() {
        scheduler.execute(() -> {
            // Endless loop on a scheduler thread. take blocks while the queue is empty, and each
            // failure is logged so the loop keeps serving later URLs.
            while (true) {
                try {
                    URL url = registerQueue.take();
                    if (null != url) {
                        doRegisterInstance(url);
                    }
                } catch (Exception | Error e) {
                    logger.error("register provider from queue fail", e);
                }
            }
        });
    }

    private void queryRegistryInstance() {
        QueryInstancesTask queryInstancesTask = new QueryInstancesTask();
        this.scheduler.schedule(queryInstancesTask, this.nextQueryTime, nextQueryTimeUnit);
    }

    /**
     * Returns true as soon as one healthy, enabled instance has no exchange client or has one that
     * is not connected. An empty list gives false.
     */
    private boolean existsValidInstance(List<Instance> instances) {
        for (Instance instance : instances) {
            if (isAvailableInstance(instance)) {
                if (isNeedReSubscribeInstance(instance)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAvailableInstance(Instance instance) {
        return instance.isHealthy() && instance.isEnabled();
    }

    private boolean isNeedReSubscribeInstance(Instance instance) {
        URL url = buildURL(instance);
        // Reduces to "no client exists, or it exists and is disconnected".
        return (DubboProtocol.getDubboProtocol().existExchangeClient(url)
                && !DubboProtocol.getDubboProtocol().exchangeClientIsConnected(url))
                || !DubboProtocol.getDubboProtocol().existExchangeClient(url);
    }

    private void destroyInvalidInstance(Instance instance) {
        DubboProtocol.getDubboProtocol().doRemoveLocalCachedClientIfNecessary(instance.getMetadata().get(ADDRESS_INSTANCE_ID_KEY));
    }

    private void clearLocalValidClientMap(Map<String, String> instanceIdMap) {
        // A missing snapshot map leaves the protocol's client map untouched.
        if (instanceIdMap == null) {
            return;
        }
        DubboProtocol.getDubboProtocol().clearValidReferenceClientMap(instanceIdMap);
    }

}
