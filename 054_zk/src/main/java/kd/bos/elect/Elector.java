/*
 * Runs a Curator LeaderLatch for one named election and forwards leadership gains and losses to
 * the registered listeners. start must be called before this node takes part; until then isMaster
 * is false and getMaster has no instance id.
 */
package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.curator.framework.recipes.leader.Participant;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * A leader election among the nodes of the cluster, on ZooKeeper (the config centre,
 * {@code configUrl}) under {@code <root><cluster>/runtime/elect/<name>}; each node takes part
 * under its instance id.
 */
public class Elector {

    private final String name;
    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
    private volatile LeaderLatch latch;

    Elector(String name) {
        this.name = name;
    }

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    /**
     * Synchronized and idempotent: a second call returns at once. The latch is stored only after
     * it starts, so a failed start leaves the elector unstarted and it can be tried again.
     */
    public synchronized void start() {
        if (latch != null) {
            return;
        }
        String url = System.getProperty("configUrl");
        String path = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/runtime/elect/" + name;
        LeaderLatch l = new LeaderLatch(ZKFactory.getZKClient(url), path, Instance.getInstanceId());
        // The listener list is read when each event fires, so listeners registered after start
        // still get later events.
        l.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                listeners.forEach(ElectorListener::notifyMaster);
            }

            @Override
            public void notLeader() {
                listeners.forEach(ElectorListener::notifyLostMaster);
            }
        });
        try {
            l.start();
        } catch (Exception e) {
            throw new IllegalStateException("Elector " + name + " can't start", e);
        }
        latch = l;
    }

    public boolean isMaster() {
        LeaderLatch l = latch;
        return l != null && l.hasLeadership();
    }

    /**
     * The node that is master now; its instance id is null while none is elected or before start.
     */
    public Master getMaster() {
        LeaderLatch l = latch;
        try {
            // Curator reports a participant with an empty id while no leader is known; both that
            // case and an unstarted elector map to a null instance id.
            Participant p = l == null ? null : l.getLeader();
            return new Master(p == null || p.getId().isEmpty() ? null : p.getId());
        } catch (Exception e) {
            throw new IllegalStateException("Elector " + name + " can't read its master", e);
        }
    }

    public static class Master {
        private final String instanceId;

        Master(String instanceId) {
            this.instanceId = instanceId;
        }

        public String getInstanceId() {
            return instanceId;
        }
    }
}
