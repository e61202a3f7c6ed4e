/*
 * Feeds one topology record and one API call record into an Elasticsearch test server through
 * ESReporter. It reads them back through the topology and apiCall routes, within a two minute
 * window around the test instance's creation time. Setup points the reporter at that server and
 * turns off asynchronous storage before the console starts. A second test writes one service
 * catalogue node into ZooKeeper. It checks that the catalogue is split into a tree by package
 * segments and that services are listed by package.
 */
package kd.bos.eye.api.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.government.reporter.ESReporter;
import kd.bos.stubs.es.EsTestServer;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.topology.TopologyServiceData;
import kd.bos.zk.ZKFactory;

/**
 * Topology, API and service catalogue: the topology and API calls of 025's storage through
 * /eye/topology and /eye/apiCall, the service catalogue of ZooKeeper through /eye/getAllCatalog and
 * /eye/getServiceInfo.
 */
class TopologyAndCatalogTest {

    private static EsTestServer es;
    /**
     * Taken once per test instance; record timestamps and the query range both derive from it, so
     * the records always fall inside the range.
     */
    private final long now = System.currentTimeMillis();

    @BeforeAll
    static void start() throws Exception {
        es = EsTestServer.start();
        System.setProperty("gov.reporter.es.url", es.getUrl() + "/");
        System.setProperty("apm.gov.invoke.report.storage.async", "false");
        System.setProperty("gov.apicall.enable", "true");
        EyeTestSupport.start();
    }

    @AfterAll
    static void stop() {
        es.stop();
    }

    @Test
    void topologyAndApiCallsComeFromTheStorage() throws Exception {
        // in the shape of 003's TopologyReporter and APICallReporter
        ESReporter reporter = new ESReporter();
        TopologyServiceData t = new TopologyServiceData();
        t.setSrcService("order");
        t.setDestService("stock");
        t.setDestComponent("MService");
        t.setDestServiceInstanceId("10.0.0.2-8080-1");
        t.setSrcServiceType("MService");
        t.setDestServiceType("MService");
        t.setTimestamp(now);
        t.setDurationMicros(2000L);
        reporter.reporter(t);
        APICallData call = new APICallData();
        call.setSignature("kd.order.OrderService.save");
        call.setType("rpc");
        call.setAppName("mall");
        call.setCollectionTime(now);
        call.setDurationMicros(3000L);
        reporter.reporter(call);

        // nodeType MService matches the destination type set above, and the answer names the
        // destination under descService.
        JSONArray topology = EyeTestSupport.get("/eye/topology?nodeType=MService&" + range()).getJSONArray("data");
        assertEquals(1, topology.size(), topology.toJSONString());
        assertEquals("stock", topology.getJSONObject(0).getString("descService"));

        // apiType is sent as RPC while the stored record's type is rpc.
        JSONObject api = EyeTestSupport.get("/eye/apiCall?apiType=RPC&" + range());
        assertEquals(0, api.getIntValue("code"), api.toJSONString());
        JSONArray list = api.getJSONObject("data").getJSONArray("apiStatsList");
        assertEquals("kd.order.OrderService.save", list.getJSONObject(0).getString("signature"), list.toJSONString());

        // A start that is not a date is refused with code -1.
        assertEquals(-1, EyeTestSupport.get("/eye/topology?start=yesterday").getIntValue("code"));
    }

    @Test
    void serviceCatalogueIsBrowsedByPackage() throws Exception {
        String url = System.getProperty("configUrl");
        // The leaf name joins service name and package with @@, and the JSON body repeats both.
        String node = ZKFactory.getZkRootPath(url) + "eyetest/runtime/serviceviewcatalog/OrderService@@kd.order";
        ZKFactory.getZKClient(url).create().creatingParentsIfNeeded().forPath(node,
                ("{\"serviceName\":\"OrderService\",\"pkg\":\"kd.order\",\"appId\":\"mall\",\"fromServiceFactory\":false}")
                        .getBytes(StandardCharsets.UTF_8));

        JSONObject root = EyeTestSupport.get("/eye/getAllCatalog").getJSONObject("data");
        // kd.order becomes the tree kd, then order; taking the first child at each level relies on
        // this being the only catalogue entry under the root.
        JSONObject kd = root.getJSONArray("children").getJSONObject(0);
        assertEquals("kd", kd.getString("name"), root.toJSONString());
        assertEquals("order", kd.getJSONArray("children").getJSONObject(0).getString("name"));

        JSONArray services = EyeTestSupport.get("/eye/getServiceInfo?pkg=kd.order").getJSONArray("data");
        assertEquals(1, services.size());
        assertEquals("OrderService", services.getJSONObject(0).getString("serviceName"));
        // Without pkg the route refuses with -1.
        assertEquals(-1, EyeTestSupport.get("/eye/getServiceInfo").getIntValue("code"));
    }

    /**
     * With now at 12:00:00 on some day, start is 11:59:00 and end is 12:01:00 of that day, each
     * with its space written as %20.
     */
    private String range() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // as a browser encodes them
        return ("start=" + format.format(new Date(now - 60_000)) + "&end=" + format.format(new Date(now + 60_000))).replace(" ", "%20");
    }
}
