/*
 * Starts Redis, the account store and the console, then a monitor server and the "dts" elector in
 * the same JVM, and switches DTS on for account a1. The test then polls /eye/dtsNode until the
 * first listed node reports itself master, and checks that node and the account list. The system
 * properties are set before MonitorServerService starts, and the node's expected appIds match
 * them.
 */
package kd.bos.eye.api.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.TestServers;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.instance.Instance;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.orm.datasync.DtsAccountPower;

/**
 * /eye/dtsNode lists the nodes the monitor registered in ZooKeeper, the elected DTS master
 * marked and first, and the accounts with DTS on.
 */
class DtsNodeTest {

	@BeforeAll
	static void start() throws Exception {
		TestServers.redis();
		TestServers.accounts();
		TestServers.console();
		System.setProperty("appName", "app1");
		System.setProperty("configAppName", "app1");
		System.setProperty("appIds", "bos,fi");
		System.setProperty("MONITOR_HTTP_PORT", String.valueOf(TestServers.freePort()));
		// The monitor server and the elector both start here, after every property they may read
		// has been set.
		new MonitorServerService().start();
		ElectFactory.getElector("dts").start();
		Account account = AccountUtils.getAccountById("a1");
		// Account a1 is marked DTS-enabled and handed to DtsAccountPower, so the listing's
		// dtsAccountVOS is expected to begin with a1.
		account.setDtsEnable(true);
		DtsAccountPower.setAccountDtsPower(account);
	}

	@Test
	void listsNodesWithTheMaster() throws Exception {
		JSONObject data = null;
		// the monitor registers the node, and the elector takes the lead, in the background
		for (int i = 0; i < 100 && (data == null || data.getJSONArray("dtsAppVOS").isEmpty()
				|| data.getJSONArray("dtsAppVOS").getJSONObject(0).getIntValue("isMaster") != 1); i++) {
			// The first pass does not sleep; later ones wait 100 ms, so the loop gives up after
			// about ten seconds and the assertions run on whatever was last read.
			Thread.sleep(data == null ? 0 : 100);
			JSONObject answer = JSON.parseObject(TestServers.eyeGet("/eye/dtsNode"));
			// Every poll must already answer with code 0; only the content may lag behind.
			assertEquals(0, answer.getIntValue("code"), answer.toString());
			data = answer.getJSONObject("data");
		}
		// The expected values tie back to setup: bos is among the appIds, dts is the elector's
		// name, and the instance id is this JVM's.
		assertEquals("bos", data.getString("dtsRunAppid"));
		JSONObject node = data.getJSONArray("dtsAppVOS").getJSONObject(0);
		assertEquals(Instance.getInstanceId(), node.getString("instanceId"));
		assertEquals(1, node.getIntValue("isMaster"), data.toString());
		assertEquals("dts", node.getString("dtsRunAppids"));
		assertEquals("[\"bos\",\"fi\"]", node.getJSONArray("appIds").toString());
		assertEquals("a1", data.getJSONArray("dtsAccountVOS").getJSONObject(0).getString("accountId"), data.toString());
	}
}
