/*
 * Keeps one limiter per key in public concurrent maps. computeIfAbsent creates each limiter on
 * first use, so repeated calls with the same key share one counter. The schedulers walk the map
 * values to flush those counters into Redis while requests keep adding entries. Cluster limiters
 * are keyed by tenant, or by account and scene code; node limiters are keyed by scene code alone.
 */
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.limiter.algorithm.FixedWindowCluster;
import kd.bos.limiter.algorithm.FixedWindowNode;
import kd.bos.limiter.algorithm.NaturalTimeCluster;
import kd.bos.limiter.algorithm.SlidingWindowCluster;
import kd.bos.limiter.scene.Scene;

/**
 * Holds the cluster-wide limiters, one per tenant or per account and scene, so that the
 * schedulers can flush their local counts into Redis.
 */
public class GatewayLimiter {

    public static final Map<String, NaturalTimeCluster> NATURAL_TIME_CLUSTER_MAP = new ConcurrentHashMap<>();
    public static final Map<String, FixedWindowCluster> FIXED_WINDOW_CLUSTER_MAP = new ConcurrentHashMap<>();
    public static final Map<String, SlidingWindowCluster> SLIDING_WINDOW_CLUSTER_MAP = new ConcurrentHashMap<>();
    public static final Map<String, FixedWindowNode> FIXED_WINDOW_NODE_MAP = new ConcurrentHashMap<>();

    /**
     * The API gateway's daily quota of a tenant: false once it is used up.
     */
    public static boolean allowTenantRequest(String tenantId) {
        // The NaturalTimeCluster is built from the tenant id on that tenant's first request.
        return NATURAL_TIME_CLUSTER_MAP.computeIfAbsent(tenantId, NaturalTimeCluster::new).allowRequest();
    }

    public static void allowFixedWindowRequest(Scene scene, String accountId) {
        // Account A and scene code S give the key A_S. The scene and account reach a new limiter
        // only when the key is new.
        FIXED_WINDOW_CLUSTER_MAP.computeIfAbsent(accountId + "_" + scene.getCode(),
            k -> new FixedWindowCluster(scene, accountId)).allowRequest();
    }

    public static void allowSlidingWindowRequest(Scene scene, String accountId) {
        SLIDING_WINDOW_CLUSTER_MAP.computeIfAbsent(accountId + "_" + scene.getCode(),
            k -> new SlidingWindowCluster(scene, accountId)).allowRequest();
    }

    /**
     * Limit within this node. FixedWindowNode matches the packages against the class that calls
     * this method (its STACK_LEVEL_INDEX counts this frame).
     */
    public static void allowNodeRequest(Scene scene) {
        // Calling this through another helper method would add a stack frame and shift which class
        // FixedWindowNode sees as the caller.
        FIXED_WINDOW_NODE_MAP.computeIfAbsent(scene.getCode(), k -> new FixedWindowNode(scene)).allowRequest();
    }
}
