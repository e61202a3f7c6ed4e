/*
 * Keeps a process-wide registry of the database routes each tenant and account has used; the
 * cleaning and renewal loops walk this registry to know where to work.
 */
package kd.bos.kdtx.common.idemponent.utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.idemponent.pojo.IdempotentNamespace;

public class IdempotentNamespacePool {

  /**
   * key： tenantId#accountId
   * value：该tenantId 和 accountId 下进行过数据库操作的库路由
   */
  private static final Map<String, IdempotentNamespace> NAMESPACE_POOL = new ConcurrentHashMap<>();

  /**
   * The get-or-create step and the route add run under one lock on the map, so two concurrent adds
   * for a new key share a single namespace. putIfAbsent stores a newly made namespace and leaves
   * an existing one in place.
   */
  public static void add(String tenantId, String accountId, String routeKey) {
    String key = tenantId + "#" + accountId;
    synchronized (NAMESPACE_POOL) {
      IdempotentNamespace namespace = NAMESPACE_POOL.get(key);
      if (namespace == null) {
        namespace = new IdempotentNamespace(tenantId, accountId);
      }
      Set<String> dbRoutes = namespace.getDbRoutes();
      dbRoutes.add(routeKey);
      NAMESPACE_POOL.putIfAbsent(key, namespace);
    }
  }

  /**
   * Returns the live map itself, not a copy, so callers may iterate it while add is still
   * inserting.
   */
  public static Map<String, IdempotentNamespace> getAll() {
    return NAMESPACE_POOL;
  }

}
