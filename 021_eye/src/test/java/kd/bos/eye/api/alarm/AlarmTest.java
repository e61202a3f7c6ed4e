/*
 * Checks the console's alarm routes end to end: a strategy saved through the HTTP API shows up in
 * the list and in ZooKeeper, and is gone from the list after deletion. It also checks that the
 * alarm switch reads back what was set, and that the unified config refuses an interval that is
 * too short but stores and publishes a valid one. Alarm records are written straight to the
 * monitor DB through AlarmRecordDbHelper, and AlarmRecordTask is then run once synchronously
 * against a node registered in ZooKeeper. Every test first needs EyeTestSupport.start().
 */
package kd.bos.eye.api.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.eye.api.alarm.record.task.AlarmRecordTask;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.zk.ZKFactory;

/**
 * Alarms: alarm strategies kept in the monitor DB and published to ZooKeeper for the nodes,
 * the alarm switch, and the alarm records that the periodic check marks RESTART once their node
 * has restarted or is gone.
 */
class AlarmTest {

    /**
     * The registered node's start time, one hour ago. A record that began after it belongs to the
     * node's current run, and one that began before it predates a restart.
     */
    private static final long NODE_START = System.currentTimeMillis() - 3_600_000L;

    @BeforeAll
    static void start() throws Exception {
        // Brings up the shared console, ZooKeeper and monitor DB that every test here reaches
        // through EyeTestSupport.
        EyeTestSupport.start();
    }

    @Test
    void alarmStrategyIsSavedListedAndPublished() throws Exception {
        // The nanoTime suffix keeps the name unique in the shared monitor DB, so the name-filtered
        // list below can expect exactly one row.
        String name = "eyetest-" + System.nanoTime();
        JSONObject saved = EyeTestSupport.post("/eye/alarm/config/saveAlarm", Map.of("name", name, "actionEnabled", "false",
                "isAndMetric", "true", "metrics", List.of(Map.of("metricName", "kd.metrics.jvm.thread.count",
                        "statistic", "Average", "compareOperater", ">", "threshold", 500, "level", "LOW"))));
        assertEquals(0, saved.getIntValue("code"), saved.toJSONString());

        // The list is filtered by the strategy's name. The id needed for deletion is read from the
        // first and only row.
        JSONObject page = EyeTestSupport.post("/eye/alarm/config/list", Map.of("page", 1, "size", 10, "alarmConfigName", name)).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        String id = page.getJSONArray("configList").getJSONObject(0).getString("id");
        // The whole alarm list is published to one ZooKeeper node under the cluster root, so the
        // check only asks that this strategy's name and "MonitorRecord" appear somewhere in it.
        String published = zk("/eyetest/runtime/monitor/config/haMonitorConfig/ha.monitor.config.alarmList");
        assertTrue(published.contains(name) && published.contains("MonitorRecord"), published);

        assertEquals(0, EyeTestSupport.get("/eye/alarm/config/delAlarm?id=" + id).getIntValue("code"));
        // After deletion the same name filter must find nothing.
        assertEquals(0, EyeTestSupport.post("/eye/alarm/config/list", Map.of("page", 1, "size", 10, "alarmConfigName", name))
                .getJSONObject("data").getIntValue("total"));
    }

    @Test
    void alarmSwitchAndDictionary() throws Exception {
        // Turning the switch on and then reading it must give "true", and turning it off then
        // gives "false". The test therefore ends with the switch off.
        assertEquals(0, EyeTestSupport.get("/eye/alarm/config/enableHaWatch").getIntValue("code"));
        assertEquals("true", EyeTestSupport.get("/eye/alarm/config/alarmEnable").getJSONObject("data").getString("enable"));
        assertEquals(0, EyeTestSupport.get("/eye/alarm/config/disEnableHaWatch").getIntValue("code"));
        assertEquals("false", EyeTestSupport.get("/eye/alarm/config/alarmEnable").getJSONObject("data").getString("enable"));

        JSONObject dictionary = EyeTestSupport.get("/eye/alarm/config/getDictionary").getJSONObject("data");
        assertTrue(dictionary.getString("metrics").contains("kd.metrics.jvm.memory.heap.usage"));
        assertTrue(dictionary.getString("compareOperaters").contains(">="));
    }

    @Test
    void intervalSetInTheUnifiedConfigIsCheckedAndPublished() throws Exception {
        // Reuses the stored entity of the interval key, so the save request carries all its other
        // fields unchanged.
        JSONObject entity = EyeTestSupport.post("/eye/unifiedconfig", Map.of("requestType", "query", "key", "ha.monitor.config.interval"))
                .getJSONObject("data").getJSONArray("configData").getJSONObject(0);
        entity.put("requestType", "save");
        entity.put("value", "5");
        JSONObject refused = EyeTestSupport.post("/eye/unifiedconfig", entity);
        // At most 50 retries of 100 ms, about 5 s, while the save is still accepted with code 0.
        for (int i = 0; i < 50 && refused.getIntValue("code") == 0; i++) {
            // the alarm hooks are registered by AlarmConfigHandler's init thread
            Thread.sleep(100);
            refused = EyeTestSupport.post("/eye/unifiedconfig", entity);
        }
        assertEquals(-1, refused.getIntValue("code"), refused.toJSONString());
        // The refusal's message has to mention 15.
        assertTrue(refused.getString("msg").contains("15"), refused.getString("msg"));

        entity.put("value", "30");
        assertEquals(0, EyeTestSupport.post("/eye/unifiedconfig", entity).getIntValue("code"));
        // The accepted value is written to ZooKeeper as the plain string "30".
        assertEquals("30", zk("/eyetest/runtime/monitor/config/haMonitorConfig/ha.monitor.config.interval"));
    }

    @Test
    void recordsOfRestartedOrGoneNodesAreMarkedRestart() throws Exception {
        String node = "{\"appName\":\"eyeapp\",\"instanceId\":\"eyeapp-alarm\",\"ip\":\"10.0.9.1\",\"startTimestamp\":" + NODE_START + "}";
        ZKFactory.getZKClient(System.getProperty("configUrl")).create().creatingParentsIfNeeded()
                .forPath("/eyetest/runtime/monitor/nodes/eyeapp-alarm", node.getBytes(StandardCharsets.UTF_8));
        ServiceInfoManger.initServiceInfos();
        String name = "eyetest-record-" + System.nanoTime();
        // Same IP as the node and started 10 minutes ago, after NODE_START, so it belongs to the
        // running node and must stay ALARM.
        RecordInfo running = record(name + "-running", "10.0.9.1", LocalDateTime.now().minusMinutes(10));
        // Same IP but started two hours ago, before the node's start one hour ago, so the node has
        // restarted since and the record must become RESTART.
        RecordInfo restarted = record(name + "-restarted", "10.0.9.1", LocalDateTime.now().minusHours(2));
        RecordInfo gone = record(name + "-gone", "10.0.9.2", LocalDateTime.now().minusMinutes(10));

        // Runs one check in the test thread, so the states can be read right after it.
        new AlarmRecordTask().run();

        assertEquals(RecordState.ALARM, state(running));
        assertEquals(RecordState.RESTART, state(restarted));
        assertEquals(RecordState.RESTART, state(gone));
        JSONObject page = EyeTestSupport.post("/eye/alarm/record/list",
                Map.of("page", 1, "size", 10, "alarmConfigName", name, "state", "RESTART")).getJSONObject("data");
        // The filter uses the shared name prefix and must count the two RESTART records. The name
        // filter therefore has to match the prefix of the three record names, not only an exact
        // name.
        assertEquals(2, page.getIntValue("total"));
    }

    private static RecordInfo record(String name, String ip, LocalDateTime start) {
        RecordInfo record = new RecordInfo();
        // nanoTime gives each of the three records its own id within a run.
        record.setId(System.nanoTime());
        record.setAppName("eyeapp");
        record.setIp(ip);
        record.setAlarmId(1L);
        record.setAlarmName(name);
        record.setLevel("LOW");
        record.setMetricName("kd.metrics.jvm.thread.count");
        record.setState(RecordState.ALARM);
        record.setAlarmMsg("thread count above 500");
        record.setStartTime(start);
        record.setLastTime(start);
        AlarmRecordDbHelper.saveRecord(record);
        return record;
    }

    /**
     * Only tells RESTART from everything else: a record missing from the RESTART list is reported
     * as ALARM whatever its stored state.
     */
    private static RecordState state(RecordInfo record) {
        return AlarmRecordDbHelper.findRecordInfosByState(RecordState.RESTART.getDesc()).stream()
                .anyMatch(r -> r.getId() == record.getId()) ? RecordState.RESTART : RecordState.ALARM;
    }

    /**
     * Reads a ZooKeeper node's raw bytes as UTF-8 text from the client of the configured
     * configUrl.
     */
    private static String zk(String path) throws Exception {
        return new String(ZKFactory.getZKClient(System.getProperty("configUrl")).getData().forPath(path), StandardCharsets.UTF_8);
    }
}
