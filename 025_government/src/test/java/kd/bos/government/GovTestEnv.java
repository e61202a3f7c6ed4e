/*
 * Holds the shared test servers and system properties for this module's tests, starting each
 * server lazily and at most once per JVM. The static block sets the cluster and app names as soon
 * as the class loads, so referencing it (for example through settings()) applies them before the
 * classes under test read them. es() and zk() start embedded servers and publish their URLs as
 * system properties for the code under test. pgMonitorConfig writes the PostgreSQL monitor
 * settings into that ZooKeeper and installs the procedures the first time it runs.
 */
package kd.bos.government;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.curator.test.TestingServer;

import kd.bos.stubs.es.EsTestServer;
import kd.bos.zk.ZKFactory;

/**
 * The servers of this part's tests, one each per JVM: the classes under test read their settings once.
 */
public final class GovTestEnv {

    public static final String CLUSTER = "govtest";
    private static EsTestServer es;
    private static TestingServer zk;

    static {
        System.setProperty("clusterName", CLUSTER);
        System.setProperty("appName", "govtest");
        System.setProperty("bos.checkThreadContext", "false");
        System.setProperty("apm.gov.invoke.report.storage.async", "false");
    }

    private GovTestEnv() {
    }

    /** Sets the node's settings above (CLUSTER alone is inlined and loads nothing). */
    public static void settings() {
    }

    public static synchronized EsTestServer es() throws Exception {
        // Synchronized lazy start, so parallel tests share one server; the published URL gets a
        // trailing slash.
        if (es == null) {
            es = EsTestServer.start();
            System.setProperty("gov.reporter.es.url", es.getUrl() + "/");
        }
        return es;
    }

    /** configUrl: the ZooKeeper of the DLock, the id service and the monitor DB config. */
    public static synchronized String zk() throws Exception {
        if (zk == null) {
            zk = new TestingServer(true);
            System.setProperty("configUrl", zk.getConnectString());
        }
        return zk.getConnectString();
    }

    public static String env(String key) {
        return System.getenv(key);
    }

    /** Writes the monitor DB config (the PostgreSQL of KSQL_PG_*) where DBHelper reads it. */
    public static void pgMonitorConfig() throws Exception {
        // Without KSQL_PG_URL the JUnit assumption skips the calling test instead of failing it.
        assumeTrue(env("KSQL_PG_URL") != null, "KSQL_PG_URL is not set");
        URI uri = URI.create(env("KSQL_PG_URL").substring("jdbc:".length()));
        String json = "{\"ip\":\"" + uri.getHost() + "\",\"port\":" + uri.getPort() + ",\"dbName\":\"" + uri.getPath().substring(1)
                + "\",\"dbType\":5,\"userName\":\"" + env("KSQL_PG_USER") + "\",\"password\":\"" + env("KSQL_PG_PASSWORD") + "\"}";
        String path = "/" + CLUSTER + "/runtime/monitor/config/dbConfig";
        var client = ZKFactory.getZKClient(zk());
        // Only the first call creates the node and installs the procedures; later calls against
        // the same ZooKeeper leave the existing config untouched.
        if (client.checkExists().forPath(path) == null) {
            client.create().creatingParentsIfNeeded().forPath(path, json.getBytes(StandardCharsets.UTF_8));
            pgProcedures();
        }
    }

    /** Installs the KSQL procedures of PostgreSQL (P_ALTERPK) into the test database, as a deployment does. */
    public static void pgProcedures() throws Exception {
        try (Connection con = pg(); var in = GovTestEnv.class.getResourceAsStream("/kd/bos/ksql/procedures/postgresql/procedures.sql")) {
            con.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static Connection pg() throws Exception {
        return DriverManager.getConnection(env("KSQL_PG_URL"), env("KSQL_PG_USER"), env("KSQL_PG_PASSWORD"));
    }
}
