/*
 * Tests the shared ZooKeeper client against in-process servers: fail-over to a backup server and
 * back, url parsing, and a backup url that matches the master.
 */
package kd.bos.zk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.ha.component.ComponentStatusManager;

class ZKFactoryTest {

    @TempDir
    Path dir;

    /**
     * Standalone server on loopback with up to 60 client connections, snapshots and logs both in
     * dataDir, and a 2000 ms tick.
     */
    private static ServerCnxnFactory startServer(File dataDir, int port) throws Exception {
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 60);
        factory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
        return factory;
    }

    /**
     * Asks the OS for a free port, then releases it so the server can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 100 ms and fails with "timed out" after 30 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }

    @Test
    void sharedClientFailsOverToBackupAndBack() throws Exception {
        int masterPort = freePort();
        File masterDir = dir.resolve("master").toFile();
        ServerCnxnFactory master = startServer(masterDir, masterPort);
        ServerCnxnFactory backup = startServer(dir.resolve("backup").toFile(), freePort());
        // The master url carries the root path "/kdtest"; the backup url has none.
        String masterUrl = "127.0.0.1:" + masterPort + "/kdtest";
        String backupUrl = "127.0.0.1:" + backup.getLocalPort();
        // Both properties must be set before the first getZKClient, which registers the keep-alive
        // listener.
        System.setProperty("ha.component.enable", "true");
        System.setProperty("ha.zookeeper.backup", backupUrl);
        try {
            CuratorFramework client = ZKFactory.getZKClient(masterUrl);
            assertSame(client, ZKFactory.getZKClient(masterUrl));
            // The shared client must refuse close, since every caller of the url holds the same
            // object.
            assertThrows(IllegalStateException.class, client::close);
            // The root path is not a namespace on the client, so "/kdtest" is created explicitly
            // before a child can be created under it.
            client.create().forPath("/kdtest");
            client.create().forPath(ZKFactory.getZkRootPath(masterUrl) + "node", "m".getBytes());

            master.shutdown();
            // Once the master is down, a keep-alive probe finds it unavailable, and the url's pool
            // entry stops being the original client.
            await(() -> ZKFactory.getZKClient(masterUrl) != client);
            CuratorFramework backupClient = ZKFactory.getZKClient(masterUrl);
            // The url now maps to the same object that is cached under the backup url.
            assertSame(ZKFactory.getPool().get(backupUrl), backupClient);
            assertTrue(ComponentStatusManager.isException(masterUrl));
            // The backup is a separate, empty server, so the master's node is absent there.
            assertNull(backupClient.checkExists().forPath("/kdtest/node"));

            // Restarting on the same port and data directory brings back the stored node, so the
            // read after fail-back returns "m".
            master = startServer(masterDir, masterPort);
            await(() -> ZKFactory.getZKClient(masterUrl) == client);
            assertFalse(ComponentStatusManager.isException(masterUrl));
            assertEquals("m", new String(ZKFactory.getZKClient(masterUrl).getData().forPath("/kdtest/node")));
        } finally {
            System.clearProperty("ha.component.enable");
            System.clearProperty("ha.zookeeper.backup");
            // master holds the restarted server once the test got that far.
            master.shutdown();
            backup.shutdown();
        }
    }

    @Test
    void urlSplitsIntoAuthorityAddressAndRootPath() {
        // Credentials end at '@', hosts at the first '/', and the path at '?'; the path gets a
        // trailing '/'.
        String url = "user:secret@h1:2181,h2:2181/kd/root?timeout=5";
        assertEquals("user:secret", ZKFactory.getAuthority(url));
        assertEquals("h1:2181,h2:2181", ZKFactory.getZkAddress(url));
        assertEquals("/kd/root/", ZKFactory.getZkRootPath(url));

        assertNull(ZKFactory.getAuthority("h1:2181"));
        // Params are stripped even with no root path, and the root path then defaults to "/".
        assertEquals("h1:2181", ZKFactory.getZkAddress("h1:2181?timeout=5"));
        assertEquals("/", ZKFactory.getZkRootPath("h1:2181?timeout=5"));
        assertEquals("/kd/", ZKFactory.getZkRootPath("h1:2181/kd/"));
    }

    @Test
    void offlineWithBackupEqualToMasterKeepsThePoolEntry() {
        String url = "127.0.0.1:1/same";
        // The wrapper holds no client; the test never connects, so none is needed.
        CuratorFramework mine = new CuratorFrameworkWrapper(null);
        ZKFactory.put(url, mine);
        // The test expects a backup that equals the url apart from case to count as the same
        // server, so the entry is kept.
        System.setProperty("ha.zookeeper.backup", url.toUpperCase());
        try {
            new ZkKeepAliveListener(url, mine).notifyOffline();
            assertSame(mine, ZKFactory.getPool().get(url));
        } finally {
            System.clearProperty("ha.zookeeper.backup");
            // The pool is static, so the entry is removed to keep it from leaking into other
            // tests.
            ZKFactory.getPool().remove(url);
        }
    }
}
