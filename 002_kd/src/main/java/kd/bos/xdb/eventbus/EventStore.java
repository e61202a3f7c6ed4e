/*
 * Stores a channel's events in a keyed backing store, Redis or the database, under sequence
 * numbers, and signals new ones through ZooKeeper. Publishing increments a shared max sequence,
 * writes the event into a bucket map under that number, then writes the number to a ZooKeeper
 * node. An observer on that key passes each new value to registered listeners, which dispatchers
 * use to wake up. Consumers then read sequence numbers one by one up to the current max.
 */
package kd.bos.xdb.eventbus;

import java.util.ArrayList;
import java.util.List;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.eventbus.db.ClusterDBStore;
import kd.bos.xdb.eventbus.redis.ClusterRedisStore;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.Pair;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

final class EventStore {
    /**
     * Events are spread over this many bucket maps by sequence number modulo this size.
     */
    private static final int eventBucketSize = 10000;
    private static final String ZK_URL = System.getProperty("configUrl");
    private static final String ZK_WATCHER_ROOT_PATH = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + "/";
    /**
     * Name of the ZooKeeper node, under the cluster's common property path, that carries the
     * latest published sequence.
     */
    private final String ZK_WATCH_KEY;

    //cache handling
    private StoreBase rs;
    private final List<MaxEventSeqChangeListener> cl = new ArrayList<>();
    private final String channel;
    /**
     * Defaults to 600 seconds and is passed to the backing store together with the key prefix.
     */
    private final int expireSeconds;

    EventStore() {
        this("default");
    }

    EventStore(String channel) {
        this(channel, 10 * 60);
    }

    EventStore(String channel, int expireSeconds) {
        this.channel = channel;
        this.expireSeconds = expireSeconds;
        ZK_WATCH_KEY = "XDBEventBus#EventMaxSeq#" +channel;
        // If the cache Redis servers are marked as in an exception state at construction, the
        // database store is used; the keep-alive listeners can switch it later.
        if (ComponentStatusManager.isException(ConfigurationUtil.getString("redis.serversForCache"))) {
            this.rs = new ClusterDBStore("XDBEventBus#" + channel + '#', expireSeconds);
        } else {
            this.rs = new ClusterRedisStore("XDBEventBus#" + channel + '#', expireSeconds);
        }

        ConfigurationUtil.observeLong(ZK_WATCH_KEY, 0L, seq -> {
            for (MaxEventSeqChangeListener l : cl) {
                l.onChanged((Long) seq);
            }
        });
    }

    public void setStoreBase(StoreBase rs) {
        this.rs = rs;
    }

    public StoreBase getStoreBase() {
        return this.rs;
    }

    void addMaxEventSeqChangeListener(MaxEventSeqChangeListener l) {
        cl.add(l);
    }

    String getChannel() {
        return channel;
    }

    public int getExpireSeconds() {
        return expireSeconds;
    }

    private String getEventBucket(long seq) {
        // For example, seq 10003 goes to map "eventsBucket3" under field "10003".
        return "eventsBucket" + (seq % eventBucketSize);
    }

    void publish(Event event) {
        long seq = incMaxEventSeq();
        rs.mapSet(getEventBucket(seq), String.valueOf(seq), event);
        // Written only after the event is stored, so a listener woken by this value can already
        // read the event.
        setZKWatchValue(ZK_WATCH_KEY, String.valueOf(seq));
    }

    Pair<Long, Event> consumeEvent(long currentConsumedEventSeq) {
        long max = getMaxEventSeq();
        // Sequence numbers with no stored event are skipped; if none remain, the max is returned
        // with a null event so the caller resumes from there.
        while ((++currentConsumedEventSeq) <= max) {
            Event ret = (Event) rs.mapGet(getEventBucket(currentConsumedEventSeq), String.valueOf(currentConsumedEventSeq));
            if (null != ret) {
                return new Pair<Long, Event>(currentConsumedEventSeq, ret);
            }
        }
        return new Pair<Long, Event>(max, null);
    }

    long getMaxEventSeq() {
        final long seq = rs.getInc("maxEventSeq");

        return seq;
    }

    private long incMaxEventSeq() {
        long seq = 0L;
        // The counter is increased by one through the store; a negative result resets the stored
        // counter to 0, and 0 is used as the sequence.
        seq = rs.inc("maxEventSeq", 1L, Integer.MAX_VALUE);

        if (seq < 0) {
            seq = 0;
            rs.set("maxEventSeq", 0);
        }
        return seq;
    }

    private void setZKWatchValue(String key, String value) {
        try {
            String fullPath = ZK_WATCHER_ROOT_PATH + key;
            CuratorFramework zkClient = ZKFactory.getZKClient(ZK_URL);
            // Creates the node on first publish and overwrites its data afterwards; any failure is
            // wrapped and rethrown, so publish fails even though the event was already stored.
            if (zkClient.checkExists().forPath(fullPath) == null) {
                zkClient.create().forPath(fullPath, value.getBytes());
            } else {
                zkClient.setData().forPath(fullPath, value.getBytes());
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
