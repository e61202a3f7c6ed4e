/*
 * Sends transaction alarms to a local HTTP server that stands in for the SMS API and records each
 * form body after URL-decoding. txOfScene inserts a scene with the given phone list and a
 * transaction in status 7 bound to it. The test checks that only long phone numbers get a post,
 * that a second alarm for the same xid within the interval is dropped, and that a non-200 answer
 * from the API surfaces as a RuntimeException.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.server.monitor.alarm.AlarmUtils;

/**
 * The alarm of a transaction the retries could not finish goes as an SMS form post to
 * the API at kdtx.alarm.sms.apiUrl (here a local HTTP server), once per xid and interval, to the
 * phones of its scene.
 */
class SmsAlarmTest {

	private static HttpServer server;
	private static final List<String> posts = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the test thread sets it and the server's handler thread reads it for the
	 * response code.
	 */
	private static volatile int status = 200;

	@BeforeAll
	static void servers() throws Exception {
		KdtxTestEnv.setUp();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sms", ex -> {
			// Bodies are stored decoded so the assertions can look for plain phone=... and
			// client_id=... pairs.
			posts.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		server.start();
		System.setProperty("kdtx.alarm.enable", "true");
		System.setProperty("kdtx.alarm.sms.apiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/sms");
		System.setProperty("kdtx.alarm.sms.clientID", "kdtx-client");
	}

	@AfterAll
	static void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private static String txOfScene(String phones) {
		long sceneId = ID.genLongId();
		String xid = String.valueOf(ID.genLongId());
		DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_tx_scenes (fid, fcode, fname, fphone) VALUES (?, ?, ?, ?)",
				new Object[]{sceneId, "alarm" + sceneId, "alarm scene", phones});
		DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_transaction (fid, fxid, fstatus, fscenes_tx_id) VALUES (?, ?, 7, ?)",
				new Object[]{ID.genLongId(), xid, sceneId});
		return xid;
	}

	@Test
	void alarmIsPostedOncePerIntervalToEachLongPhone() throws Exception {
		KdtxTestEnv.context();
		// 110 is too short to be treated as a phone, so only the first number may receive a post.
		String xid = txOfScene("13800000001,110");
		AlarmUtils.sendWarnMessage(xid, "alarm scene", "COMMIT");
		AlarmUtils.sendWarnMessage(xid, "alarm scene", "COMMIT");
		// the short number is skipped, the repeat within kdtx.alarm.interval.time too
		assertEquals(1, posts.size());
		String form = posts.get(0);
		assertTrue(form.contains("phone=13800000001"));
		assertTrue(form.contains("client_id=kdtx-client"));
		assertTrue(form.contains(xid));

		// From here on the fake API answers 500, and a fresh xid makes sure the interval check
		// does not swallow the call.
		status = 500;
		String failing = txOfScene("13800000002");
		assertThrows(RuntimeException.class, () -> AlarmUtils.sendWarnMessage(failing, "alarm scene", "ROLLBACK"));
	}
}
