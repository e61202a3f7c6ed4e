/*
 * Hands out one started ZooKeeper client per url, created on first request under a lock and cached
 * in a static map. Each new client is registered with KeepAliveService together with its url. The
 * map entry may later be replaced through put, so getZKClient returns whatever client the url
 * points at now. The url helpers split one string into digest credentials, the connect string and
 * a root path; the root path is not given to the client, so callers prefix node paths with
 * getZkRootPath.
 */
package kd.bos.zk;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ha.component.KeepAliveService;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;

/**
 * One shared, non-closable client per ZooKeeper url. A url reads
 * {@code [user:password@]host:port[,host:port...][/root/path][?params]}.
 */
public class ZKFactory {

    /**
     * url -&gt; client in use for it; a fail-over points an url at its backup's client.
     */
    public static final Map<String, CuratorFramework> poolMap = new ConcurrentHashMap<>();

    private ZKFactory() {
    }

    public static CuratorFramework getZKClient(String url) {
        // Lock-free read first; the second read inside the lock keeps two threads from creating
        // two clients for one url.
        CuratorFramework client = poolMap.get(url);
        if (client == null) {
            synchronized (poolMap) {
                client = poolMap.get(url);
                if (client == null) {
                    client = createClient(url);
                    poolMap.put(url, client);
                    // Registered once per url, with the client first created; if createClient
                    // throws, nothing is cached or registered, and the next call tries again.
                    KeepAliveService.registerKeepAliveListener(new ZkKeepAliveListener(url, client));
                }
            }
        }
        return client;
    }

    /**
     * Starts the client before wrapping it, so callers never receive an unstarted client; it
     * retries up to 3 times 1000 ms apart, with 5 s to connect and a 60 s session.
     */
    private static CuratorFramework createClient(String url) {
        // Same retry and timeouts as the other clients of the tree.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(getZkAddress(url))
                .retryPolicy(new RetryNTimes(3, 1000))
                .connectionTimeoutMs(5000)
                .sessionTimeoutMs(60000);
        String authority = getAuthority(url);
        if (authority != null) {
            // Credentials go as a digest auth entry, for example "user:secret" for
            // "user:secret@h1:2181".
            builder.authorization("digest", authority.getBytes(StandardCharsets.UTF_8));
        }
        CuratorFramework client = builder.build();
        client.start();
        return new CuratorFrameworkWrapper(client);
    }

    public static Map<String, CuratorFramework> getPool() {
        return poolMap;
    }

    /**
     * Overwrites the entry without registering a keep-alive listener.
     */
    public static void put(String url, CuratorFramework client) {
        poolMap.put(url, client);
    }

    /**
     * "user:password" before '@', or null when the url has none.
     */
    public static String getAuthority(String url) {
        // The first '@' splits the credentials off.
        int at = url.indexOf('@');
        return at < 0 ? null : url.substring(0, at);
    }

    /**
     * The connect string: hosts without authority, root path or params.
     */
    public static String getZkAddress(String url) {
        String hostsAndPath = getHostsAndPath(url);
        int slash = hostsAndPath.indexOf('/');
        return slash < 0 ? hostsAndPath : hostsAndPath.substring(0, slash);
    }

    /**
     * The root path ending with '/', so callers append names directly: "h:2181/kd" gives "/kd/",
     * no path gives "/".
     */
    public static String getZkRootPath(String url) {
        String hostsAndPath = getHostsAndPath(url);
        int slash = hostsAndPath.indexOf('/');
        // A trailing slash is not doubled: "h1:2181/kd/" stays "/kd/".
        String path = slash < 0 ? "/" : hostsAndPath.substring(slash);
        return path.endsWith("/") ? path : path + '/';
    }

    private static String getHostsAndPath(String url) {
        // indexOf returns -1 when there is no '@', so the +1 keeps the whole string;
        // "user:secret@h1:2181,h2:2181/kd/root?timeout=5" gives "h1:2181,h2:2181/kd/root".
        String hostsAndPath = url.substring(url.indexOf('@') + 1);
        int query = hostsAndPath.indexOf('?');
        return query < 0 ? hostsAndPath : hostsAndPath.substring(0, query);
    }
}
