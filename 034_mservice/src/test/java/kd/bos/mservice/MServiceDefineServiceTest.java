/*
 * Starts an embedded ZooKeeper on a free port and one MServiceDefineService, then checks what it
 * collects and publishes: the merged catalog with its typed method defines, the registrations that
 * reach TestServices.RecordingRegister, the catalog JSON under the cluster's runtime path, and the
 * by-package catalog view. The register's calls list is static and shared by every test, so a
 * later test either compares only the calls it adds or compares sets that ignore repeats.
 */
package kd.bos.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.mservice.catalog.LocalServiceCatalog;
import kd.bos.mservice.catalog.ServiceCatalog;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.catalog.view.CatalogNode;
import kd.bos.mservice.catalog.view.DefinedMServiceInfo;
import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.catalog.view.SeviceCatalogManager;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.zk.ZKFactory;

class MServiceDefineServiceTest {

    /**
     * Prefix of the binary names of the nested TestServices classes, as they appear in the
     * registered interface and class entries.
     */
    private static final String SVC = "kd.bos.mservice.TestServices$";

    private static String zkUrl;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes before the embedded ZooKeeper is
        // told to bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            zkUrl = "127.0.0.1:" + socket.getLocalPort();
            System.setProperty("embed.zookeeper.port", String.valueOf(socket.getLocalPort()));
        }
        EmbedZookeeperService.main(new String[0]);
        // These properties must be set before MServiceDefineService starts; clusterName t and
        // instanceId node1 reappear in the ZooKeeper path checked below.
        System.setProperty("configUrl", zkUrl);
        System.setProperty("clusterName", "t");
        System.setProperty("configAppName", "mservice");
        System.setProperty("instanceId", "node1");
        new MServiceDefineService().start();
    }

    @Test
    void startCollectsTheDefinesRegistersThemAndPublishesTheCatalog() throws Exception {
        ServiceCatalog catalog = ServiceCatalogFactory.getCatalog();
        assertTrue(catalog.getServiceDefineOfType().keySet()
                .containsAll(Set.of("resource", "annotation", "jaxrs", "springmvc")));
        // scm.Order comes from the @KService group and name, while jaxrs.StockResource and
        // PriceController come from the class names.
        assertEquals(Set.of("fi.Voucher", "scm.Order", "jaxrs.StockResource", "PriceController"),
                catalog.getAllServiceDefine().keySet());
        // parameters without @KServiceParam are typed from their Java class
        assertEquals(List.of("STRING", "INT"), catalog.findServiceDefine("scm.Order").getMethods().get(0)
                .getServiceMethodParam().stream().map(MServiceDefineMeta.ParamDefine::getTypeStr)
                .collect(Collectors.toList()));
        // The Spring path comes from @RequestMapping on the method, and the JAX-RS parameter name
        // comes from @QueryParam.
        assertEquals("/price/get", catalog.findServiceDefine("PriceController").getMethods().get(0)
                .getServiceMethodPath());
        assertEquals("material", catalog.findServiceDefine("jaxrs.StockResource").getMethods().get(0)
                .getServiceMethodParam().get(0).getName());

        // only the annotated service registers its interface; InvokeService always does, on rpc and http
        String order = "interface=" + SVC + "OrderService";
        // Compared as TreeSets, so order does not matter and a repeated registration from another
        // test adds nothing. Each line is service or consumer, then the registered name, then the
        // config text; InvokeService appears once per protocol, rpc and http.
        assertEquals(new TreeSet<>(List.of(
                "service scm.Order.service " + order + "\nclass=" + SVC + "OrderServiceImpl\ntransProtocolType=rpc",
                "consumer scm.Order.consumer " + order + "\ntransProtocolType=rpc",
                "service invoke.service interface=kd.bos.service.InvokeService\nclass=kd.bos.service.invoke.InvokeServiceImpl\ntransProtocolType=rpc",
                "consumer InvokeService.consumer interface=kd.bos.service.InvokeService\ntransProtocolType=rpc",
                "service invoke.service interface=kd.bos.service.InvokeService\nclass=kd.bos.service.invoke.InvokeServiceImpl\ntransProtocolType=http",
                "consumer InvokeService.consumer interface=kd.bos.service.InvokeService\ntransProtocolType=http")),
                new TreeSet<>(TestServices.RecordingRegister.calls));

        CuratorFramework client = ZKFactory.getZKClient(zkUrl);
        String node = "/t/runtime/servicecatalog/scm.Order";
        // waitFor polls because the node may appear only after start returns; node1 is the
        // instanceId and t is the clusterName.
        waitFor(() -> exists(client, node + "/node1"));
        String json = new String(client.getData().forPath(node), StandardCharsets.UTF_8);
        // Matched as text, so the check depends on the writer putting spaces around the colon.
        assertTrue(json.contains("\"serviceImplClass\" : \"" + SVC + "OrderServiceImpl\""), json);
    }

    @Test
    void catalogIsBrowsedByPackage() {
        waitFor(() -> SeviceCatalogManager.getServiceByPackage("kd.bos.mservice").size() == 4);
        // All four services share the package kd.bos.mservice, so both trees reduce to one chain
        // of single children that ends in a leaf.
        assertEquals("kd/bos/mservice", path(SeviceCatalogManager.getAllCatalog()));
        assertEquals("kd/bos/mservice", path(SeviceCatalogManager.getLocalAllCatalog()));

        Map<String, MServiceInfo> infos = SeviceCatalogManager.getServiceByPackage("kd.bos.mservice").stream()
                .collect(Collectors.toMap(MServiceInfo::getServiceName, i -> i));
        DefinedMServiceInfo voucher = (DefinedMServiceInfo) infos.get("fi.Voucher");
        assertEquals("gl", voucher.getAppId());
        assertEquals("number", voucher.getMethods().get(0).getParameters().get(0).getName());
        // Lookup matches the whole package name: a sibling package and a suffix of the real
        // package both give nothing.
        assertTrue(SeviceCatalogManager.getServiceByPackage("kd.bos.other").isEmpty());
        assertTrue(SeviceCatalogManager.getServiceByPackage("bos.mservice").isEmpty());
    }

    @Test
    void aWebOnlyInstanceRegistersConsumersOnlyAlsoWhenStartedAgain() {
        // With configAppName web the instance must register consumers only; finally clears the
        // property so the other tests in the JVM see a normal node.
        System.setProperty("dubbo.service.configAppName", "web");
        try {
            // The shared calls list already holds earlier registrations, so only entries added
            // after this index are checked.
            int before = TestServices.RecordingRegister.calls.size();
            MServiceDefineService service = new MServiceDefineService();
            service.start();
            // Stopping and then starting again checks that a restart still registers no provider.
            service.stop();
            service.start();
            List<String> calls = TestServices.RecordingRegister.calls;
            assertTrue(calls.subList(before, calls.size()).stream().allMatch(c -> c.startsWith("consumer ")), calls.toString());
        } finally {
            System.clearProperty("dubbo.service.configAppName");
        }
    }

    @Test
    void aServiceNameIsDeclaredByOneTypeOnly() {
        LocalServiceCatalog catalog = new LocalServiceCatalog();
        MServiceDefineMeta define = new MServiceDefineMeta();
        define.setServiceGroupAndName("fi", "Voucher");
        catalog.regist("resource", Map.of("fi.Voucher", define), Map.of());
        // The second type that claims fi.Voucher is rejected, and the first define stays in place.
        assertThrows(KDException.class, () -> catalog.regist("annotation", Map.of("fi.Voucher", define), Map.of()));
        assertEquals(define, catalog.findServiceDefine("fi.Voucher"));
    }

    /**
     * Walks down while each node has exactly one child and joins the names with a slash; the last
     * node must be a leaf, so a branching tree fails the assertion.
     */
    private static String path(CatalogNode node) {
        StringBuilder sb = new StringBuilder();
        while (node.getChildren().size() == 1) {
            node = node.getChildren().get(0);
            sb.append(sb.length() == 0 ? "" : "/").append(node.getName());
        }
        assertTrue(node.getChildren().isEmpty());
        return sb.toString();
    }

    /**
     * Any ZooKeeper error counts as not there yet, which lets waitFor try again.
     */
    private static boolean exists(CuratorFramework client, String path) {
        try {
            return client.checkExists().forPath(path) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls every 50 ms and fails with timed out after 10 s; an interrupt restores the thread's
     * flag and the loop goes on.
     */
    private static void waitFor(Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.get()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
