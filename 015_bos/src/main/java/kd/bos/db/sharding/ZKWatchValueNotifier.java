/*
 * Base of the sharding notifiers. Each subclass pairs a watch key with a lock key. It fires
 * newline-joined values through fireLimit and registers listeners through observe, which get the
 * same values back split into lines. With configUrl set, a fire writes the value to a ZooKeeper
 * node under a distributed lock, and every node's config listeners see it; without configUrl the
 * value goes straight to this node's listeners. The line layout of a value is a contract between
 * each subclass's fire and register methods.
 */
package kd.bos.db.sharding;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

/**
 * Spreads a value to every node: the value is written to the ZooKeeper node of the watched key
 * in the cluster's common config path (configUrl), and the config centre of each node hands it to
 * the listeners of ConfigurationUtil.observeChange(key). Without configUrl the only node is this
 * one, and its listeners are called directly.
 */
public class ZKWatchValueNotifier {

    protected static final Log log = LogFactory.getLog(ZKWatchValueNotifier.class);

    /** The lines of a fired value. */
    protected interface ValueListener {
        void onValue(String[] lines) throws Exception;
    }

    /**
     * Hands each value fired on watchKey, split into its lines, to the listener.
     */
    protected static void observe(String watchKey, ValueListener l) {
        ConfigurationUtil.observeChange(watchKey, (key, value) -> {
            try {
                // The value is split on "\n", and String.split drops trailing empty strings, so
                // "a\nb\n" gives two lines, not three.
                l.onValue(((String) value).split("\n"));
            } catch (Throwable e) {
                // Anything the listener throws, checked or not, leaves the callback as the
                // unchecked exception that ExceptionUtil.wrap returns.
                throw ExceptionUtil.wrap(e);
            }
        });
    }

    /**
     * Writes the value under the distributed lock lockKey, so firings of one kind do not overlap.
     */
    protected static void fireLimit(String lockKey, String watchKey, String value) {
        String configUrl = System.getProperty("configUrl");
        if (configUrl == null) {
            ConfigurationUtil.fireChange(watchKey, value);
            return;
        }
        // The lock stops the exists-check and the create below from racing with another fire of
        // the same kind, where both could see no node and both try to create it.
        try (DLock lock = DLock.create(lockKey, "zk-watch-value-notifier")) {
            lock.lock();
            String path = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + '/' + watchKey;
            CuratorFramework zk = ZKFactory.getZKClient(configUrl);
            if (zk.checkExists().forPath(path) == null) {
                zk.create().creatingParentsIfNeeded().forPath(path, value.getBytes(StandardCharsets.UTF_8));
            } else {
                zk.setData().forPath(path, value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
