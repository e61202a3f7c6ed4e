/*
 * Forwards each CuratorFramework call unchanged to one wrapped client, with two exceptions: close
 * refuses to act and throws, and createContainers turns any exception into a KDException. The
 * delegate is set once in the constructor and is the only state, so all callers of a wrapper share
 * one client whose lifecycle cannot be ended through this class. Builders and listenables come
 * straight from the delegate, so every ZooKeeper operation started through them runs on the
 * wrapped client.
 */
package kd.bos.zk;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.curator.CuratorZookeeperClient;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.WatcherRemoveCuratorFramework;
import org.apache.curator.framework.api.CreateBuilder;
import org.apache.curator.framework.api.CuratorListener;
import org.apache.curator.framework.api.DeleteBuilder;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetACLBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetConfigBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.api.ReconfigBuilder;
import org.apache.curator.framework.api.RemoveWatchesBuilder;
import org.apache.curator.framework.api.SetACLBuilder;
import org.apache.curator.framework.api.SetDataBuilder;
import org.apache.curator.framework.api.SyncBuilder;
import org.apache.curator.framework.api.UnhandledErrorListener;
import org.apache.curator.framework.api.transaction.CuratorMultiTransaction;
import org.apache.curator.framework.api.transaction.CuratorTransaction;
import org.apache.curator.framework.api.transaction.TransactionOp;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.listen.Listenable;
import org.apache.curator.framework.schema.SchemaSet;
import org.apache.curator.framework.state.ConnectionStateErrorPolicy;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.server.quorum.flexible.QuorumVerifier;

public class CuratorFrameworkWrapper implements CuratorFramework {

    /**
     * Set once and never reassigned, with no null check in the constructor; a null delegate makes
     * every method, close included, throw NullPointerException.
     */
    private final CuratorFramework delegate;

    public CuratorFrameworkWrapper(CuratorFramework delegate) {
        this.delegate = delegate;
    }

    @Override
    public void blockUntilConnected() throws InterruptedException {
        this.delegate.blockUntilConnected();
    }

    @Override
    public boolean blockUntilConnected(int maxWaitTime, TimeUnit units) throws InterruptedException {
        // Returns the delegate's answer: true if the connection came up within maxWaitTime, false
        // if the wait ran out.
        return this.delegate.blockUntilConnected(maxWaitTime, units);
    }

    @Override
    public ExistsBuilder checkExists() {
        return this.delegate.checkExists();
    }

    @Override
    public void clearWatcherReferences(Watcher watcher) {
        this.delegate.clearWatcherReferences(watcher);
    }

    /**
     * The shared client must never be closed by callers.
     */
    @Override
    public void close() {
        // Nothing is forwarded, so the delegate keeps running after this throws. The message names
        // the delegate's runtime class, not this wrapper's, which tells a caller which client they
        // tried to close.
        throw new IllegalStateException("Not allow to close the " + this.delegate.getClass().getName() + "!");
    }

    @Override
    public CreateBuilder create() {
        return this.delegate.create();
    }

    @Override
    public void createContainers(String s) {
        // Catches every Exception, checked or runtime, so callers only ever see a KDException from
        // this method.
        try {
            this.delegate.createContainers(s);
        } catch (Exception e) {
            // Only e.getMessage() is passed on, with the configZookeepConfig code. The exception
            // object itself is not handed to KDException here, and a null message stays null.
            throw new KDException(BosErrorCode.configZookeepConfig, e.getMessage());
        }
    }

    @Override
    public DeleteBuilder delete() {
        return this.delegate.delete();
    }

    @Override
    public GetACLBuilder getACL() {
        return this.delegate.getACL();
    }

    @Override
    public GetChildrenBuilder getChildren() {
        return this.delegate.getChildren();
    }

    @Override
    public GetConfigBuilder getConfig() {
        return this.delegate.getConfig();
    }

    @Override
    public ConnectionStateErrorPolicy getConnectionStateErrorPolicy() {
        return this.delegate.getConnectionStateErrorPolicy();
    }

    @Override
    public Listenable<ConnectionStateListener> getConnectionStateListenable() {
        return this.delegate.getConnectionStateListenable();
    }

    @Override
    public Listenable<CuratorListener> getCuratorListenable() {
        return this.delegate.getCuratorListenable();
    }

    @Override
    public QuorumVerifier getCurrentConfig() {
        return this.delegate.getCurrentConfig();
    }

    @Override
    public GetDataBuilder getData() {
        return this.delegate.getData();
    }

    @Override
    public String getNamespace() {
        return this.delegate.getNamespace();
    }

    @Override
    public SchemaSet getSchemaSet() {
        return this.delegate.getSchemaSet();
    }

    /**
     * Return the state of this object
     *
     * @return state
     */
    @Override
    public CuratorFrameworkState getState() {
        return this.delegate.getState();
    }

    /**
     * Returns a Listenable that fires a notification on unhandled errors
     *
     * @return listenable
     */
    @Override
    public Listenable<UnhandledErrorListener> getUnhandledErrorListenable() {
        return this.delegate.getUnhandledErrorListenable();
    }

    @Override
    public CuratorZookeeperClient getZookeeperClient() {
        return this.delegate.getZookeeperClient();
    }

    @Override
    public CuratorTransaction inTransaction() {
        // The returned CuratorTransaction is the delegate's own, so commits go straight to the
        // wrapped client.
        return this.delegate.inTransaction();
    }

    @Override
    public boolean isStarted() {
        return this.delegate.isStarted();
    }

    /**
     * @return the zookeeper compatibility mode
     */
    @Override
    public boolean isZk34CompatibilityMode() {
        return this.delegate.isZk34CompatibilityMode();
    }

    @Override
    public CompletableFuture<Void> runSafe(Runnable runnable) {
        // The runnable goes to the delegate unchanged, and the returned future is the delegate's.
        return this.delegate.runSafe(runnable);
    }

    @Override
    public EnsurePath newNamespaceAwareEnsurePath(String s) {
        return this.delegate.newNamespaceAwareEnsurePath(s);
    }

    @Override
    public WatcherRemoveCuratorFramework newWatcherRemoveCuratorFramework() {
        // Returned as the delegate builds it, not wrapped in this class, so the close guard above
        // does not cover it.
        return this.delegate.newWatcherRemoveCuratorFramework();
    }

    @Override
    public CuratorFramework nonNamespaceView() {
        // This view is not wrapped in this class either, so its close is the delegate's own and
        // not the guard above.
        return this.delegate.nonNamespaceView();
    }

    @Override
    public ReconfigBuilder reconfig() {
        return this.delegate.reconfig();
    }

    @Override
    public SetACLBuilder setACL() {
        return this.delegate.setACL();
    }

    @Override
    public SetDataBuilder setData() {
        return this.delegate.setData();
    }

    @Override
    public void start() {
            // Unlike close, start is forwarded, so a caller holding the wrapper can still start
            // the shared client.
            this.delegate.start();
    }

    @Override
    public SyncBuilder sync() {
        return this.delegate.sync();
    }

    @Override
    public void sync(String s, Object o) {
        // Forwards the path and context object as given.
        this.delegate.sync(s, o);
    }

    @Override
    public CuratorMultiTransaction transaction() {
        return this.delegate.transaction();
    }

    @Override
    public TransactionOp transactionOp() {
        return this.delegate.transactionOp();
    }

    @Override
    public CuratorFramework usingNamespace(String newNamespace) {
        // The namespaced client comes back unwrapped, so this class's close guard does not apply
        // to it.
        return this.delegate.usingNamespace(newNamespace);
    }

    @Override
    public RemoveWatchesBuilder watches() {
        return this.delegate.watches();
    }
}
