/*
 * Runs the table read/write limit handshake. fireLimitTableRW sends tenant, account, table, the rw
 * flag and a fresh mark to every node's listener, and returns the mark. registLimitTableRWListener
 * also records this node as an ephemeral ZooKeeper child, and getLiveInstances lists those
 * children. confirmNotifierTableRW then uses ZKWatichConfirmNotifier to check that each live node
 * has published the mark under the key getObserveCachkey builds.
 */
package kd.bos.db.sharding.tablerw;

import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

/**
 * Limits the reading and writing of a table on every node until the nodes load its config again,
 * and confirms that they did.
 */
public class DBTableRWNotifier extends ZKWatchValueNotifier {

    private static final String WATCH_KEY = "db.sharding.tablerw.watcher";
    private static final String FIRE_LOCK_KEY = "/db/sharding/fire_limit_tablerw";
    /**
     * This is appended straight to the ZooKeeper root path; each child under it is named by an
     * instance id.
     */
    private static final String INSTANCES_PATH = "xdb/sharding/instances";

    public interface LimitTableRWListener {
        /**
         * @param rw true limits reading too, false only writing
         */
        void onLimitTableRW(String tenantId, String accountId, String tableName, boolean rw);
    }

    /**
     * Only the table is lower-cased: tenant t, account a, instance i1 and table T_X give
     * xdb#tablerw#t#a#i1#t_x, so a table name in any case hits the same key.
     */
    public static String getObserveCachkey(String tenantId, String accountId, String instanceId, String tableName) {
        return "xdb#tablerw#" + tenantId + '#' + accountId + '#' + instanceId + '#' + tableName.toLowerCase();
    }

    /**
     * Registers the listener and this node among the live ones (an ephemeral ZooKeeper node).
     */
    public static void registLimitTableRWListener(LimitTableRWListener l) {
        // tenant, account, table, rw, mark
        observe(WATCH_KEY, s -> l.onLimitTableRW(s[0], s[1], s[2], Boolean.parseBoolean(s[3])));
        // Without configUrl there is no ZooKeeper to register in, and getLiveInstances answers
        // with this node alone.
        String configUrl = System.getProperty("configUrl");
        if (configUrl != null) {
            try {
                CuratorFramework zk = ZKFactory.getZKClient(configUrl);
                String path = ZKFactory.getZkRootPath(configUrl) + INSTANCES_PATH + '/' + Instance.getInstanceId();
                if (zk.checkExists().forPath(path) == null) {
                    // The node is ephemeral, so it vanishes when this node's ZooKeeper session
                    // ends, and a stopped node drops out of the live list.
                    zk.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
                }
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        }
    }

    static List<String> getLiveInstances() {
        String configUrl = System.getProperty("configUrl");
        if (configUrl == null) {
            return Collections.singletonList(Instance.getInstanceId());
        }
        try {
            CuratorFramework zk = ZKFactory.getZKClient(configUrl);
            String path = ZKFactory.getZkRootPath(configUrl) + INSTANCES_PATH;
            if (zk.checkExists().forPath(path) == null) {
                // No node has registered yet, so there is no node to confirm.
                return Collections.emptyList();
            }
            return zk.getChildren().forPath(path);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Returns the new read/write mark, which the configs carry once the nodes may use the table
     * again.
     */
    public static String fireLimitTableRW(String tableName, boolean rw) {
        RequestContextInfo rc = RequestContextInfo.get();
        // Each fire gets a new id, so a node still holding the mark of an earlier fire is not
        // taken as confirmed.
        String rwmark = String.valueOf(ID.genLongId());
        log.info("fireLimitTableRW " + rc + '#' + tableName + ", rw=" + rw + ", rwmark=" + rwmark);
        fireLimit(FIRE_LOCK_KEY, WATCH_KEY, rc.getTenantId() + '\n' + rc.getAccountId() + '\n' + tableName + '\n' + rw + '\n' + rwmark);
        return rwmark;
    }

    public static ZKWatichConfirmNotifier confirmNotifierTableRW(String entitynumber, String tableName, String rwmark) {
        return new ZKWatichConfirmNotifier(entitynumber, tableName, rwmark).confirm();
    }
}
