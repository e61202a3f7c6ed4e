/*
 * Drives the flame graph routes of a running console over HTTP. Setup registers this JVM as a node
 * under the cluster's monitor path in ZooKeeper and then reloads the service infos. The settings
 * test saves two limits and reads them back. The task test adds a cpu sampling task and keeps this
 * thread busy while it samples. It then polls the task list by a unique remark until the task
 * leaves RUNNING, and looks for the busy method's name in the stored view.
 */
package kd.bos.eye.api.flamegraphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.eye.EyeTestSupport;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.util.NetAddressUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Flame graphs: the settings kept in the monitor DB, and a cpu flame graph task of this node
 * whose stored HTML holds this JVM's stacks.
 */
class FlameGraphTest {

    @BeforeAll
    static void start() throws Exception {
        EyeTestSupport.start();
        // this node in the node registry, as the node monitor writes it
        String configUrl = System.getProperty("configUrl");
        CuratorFramework zk = ZKFactory.getZKClient(configUrl);
        // The path is the configured root path plus the cluster name, so the node lands under the
        // cluster the console serves; the leaf name equals the instanceId written into the node.
        String path = ZKFactory.getZkRootPath(configUrl) + Instance.getClusterName() + "/runtime/monitor/nodes/flametest";
        String node = new JSONObject(Map.of("appName", Instance.getAppName(), "ip", NetAddressUtils.getLocalIpAddress(),
                "instanceId", "flametest")).toJSONString();
        // Creating only when the node is absent keeps a rerun against the same ZooKeeper from
        // failing; a node that already exists keeps its old content.
        if (zk.checkExists().forPath(path) == null) {
            zk.create().creatingParentsIfNeeded().forPath(path, node.getBytes(StandardCharsets.UTF_8));
        }
        // Called after the node is written, so whatever it loads is read with the node in place.
        ServiceInfoManger.initServiceInfos();
    }

    @Test
    void settings() throws Exception {
        // Both limits are sent and read back as strings; 10 days is accepted here and 3 days is
        // refused below, so the lower bound of maxStoreDays lies above 3.
        JSONObject saved = EyeTestSupport.post("/goldeye/flame/config/saveConfig", Map.of("maxStoreDays", "10", "maxSampleTimeSeconds", "60"));
        assertEquals(0, saved.getIntValue("code"), saved.toString());
        JSONObject config = EyeTestSupport.get("/goldeye/flame/config/getConfig").getJSONObject("data").getJSONObject("flameConfigVO");
        assertEquals("10", config.getString("maxStoreDays"));
        assertEquals("60", config.getString("maxSampleTimeSeconds"));
        // out of range values are refused
        assertEquals(-1, EyeTestSupport.post("/goldeye/flame/config/saveConfig", Map.of("maxStoreDays", "3", "maxSampleTimeSeconds", "60")).getIntValue("code"));
    }

    @Test
    void flameGraphTask() throws Exception {
        // an unknown event and a sample time under the 10 s minimum are refused
        assertEquals(-1, EyeTestSupport.post("/goldeye/flame/graph/add", Map.of("event", "nothing", "sampleTimeSeconds", "10")).getIntValue("code"));
        // 9 s is one below the 10 s minimum; the task below uses exactly 10 s, the smallest
        // accepted value.
        assertEquals(-1, EyeTestSupport.post("/goldeye/flame/graph/add", Map.of("event", "cpu", "sampleTimeSeconds", "9")).getIntValue("code"));

        // a cpu flame graph of this JVM (async-profiler from async-profiler/libasyncProfiler-*.so), the shortest the route takes
        String remark = "flame-" + System.nanoTime();
        // The remark carries System.nanoTime, so find picks out this run's task even when tasks
        // from earlier runs remain listed.
        JSONObject added = EyeTestSupport.post("/goldeye/flame/graph/add", Map.of("event", "cpu", "sampleTimeSeconds", "10", "remark", remark));
        assertEquals(0, added.getIntValue("code"), added.toString());
        // Three seconds of CPU inside the 10 s sample window put this method on the sampled
        // stacks.
        burnCpuForFlameGraph(3000);

        JSONObject task = null;
        // Polls once a second for at most 60 tries; the loop ends as soon as the task is listed
        // with any status other than RUNNING, and a task still RUNNING after that fails the status
        // check below.
        for (int i = 0; i < 60; i++) {
            task = find(remark);
            if (task != null && !"RUNNING".equals(task.getString("taskStatus"))) {
                break;
            }
            Thread.sleep(1000);
        }
        // The error text is fetched before the status check so that a failed task shows its error
        // in the assertion message.
        String error = EyeTestSupport.get("/goldeye/flame/graph/viewError?id=" + task.getString("id")).toString();
        assertEquals("OK", task.getString("taskStatus"), task + " " + error);
        HttpResponse<String> view = EyeTestSupport.send(EyeTestSupport.admin(),
                HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/goldeye/flame/graph/view?id=" + task.getString("id"))));
        // The view route answers 202 when it returns the stored HTML.
        assertEquals(202, view.statusCode());
        // the stored flame graph holds the stacks of this test's thread
        assertTrue(view.body().contains("burnCpuForFlameGraph"), view.body());
    }

    /**
     * Returns x so the loop's work is used; the value is never checked, and mixing in nanoTime
     * makes each pass depend on the clock.
     */
    private static long burnCpuForFlameGraph(long millis) {
        long end = System.currentTimeMillis() + millis;
        long x = 0;
        while (System.currentTimeMillis() < end) {
            x += Long.numberOfTrailingZeros(x * 31 + System.nanoTime());
        }
        return x;
    }

    /**
     * Lists all tasks and returns the first whose remark equals the given one, or null when the
     * list is absent or holds no match.
     */
    private static JSONObject find(String remark) throws Exception {
        JSONArray list = EyeTestSupport.post("/goldeye/flame/graph/list", Map.of()).getJSONObject("data").getJSONArray("flameGraphVOList");
        for (int i = 0; list != null && i < list.size(); i++) {
            if (remark.equals(list.getJSONObject(i).getString("remark"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
