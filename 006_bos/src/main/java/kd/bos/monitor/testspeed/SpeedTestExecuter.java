package kd.bos.monitor.testspeed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.testspeed.mq.BroadcastTesterCreator;
import kd.bos.monitor.testspeed.mq.MqTesterCreator;
import kd.bos.threads.ThreadPools;

public class SpeedTestExecuter {

	private static final Log log = LogFactory.getLog(SpeedTestExecuter.class);
	private static SpeedTestExecuter instance = new SpeedTestExecuter();
	
	/**
	 * Registration order decides the row order of the results.
	 */
	private static List<TesterCreator> testers = new ArrayList<>();
	
	static {
		registerTester(new RedisTesterCreator());
		registerTester(new ZKTesterCreator());
		registerTester(new KDConnectionTesterCreator());
		registerTester(new MqTesterCreator());
		registerTester(new BroadcastTesterCreator());
	}
	
	
	/**
	 * Runs every tester on the pool and waits at most 6 seconds. Rows still running keep timestamp
	 * -1, which the page shows as " > 6000 ms".
	 */
	public static List<TestResultInfo> test(){
		List<SpeedTest> testls = instance.getSpeedTesters();
		List<TestResultInfo> testResult = new ArrayList<>();				
		CountDownLatch latch = new CountDownLatch(testls.size());
		testls.forEach(v -> {
			TestResultInfo tri = new TestResultInfo();
			tri.setDes(v.getDes());
			tri.setName(v.getName());  
			tri.setTimestap(-1);
			testResult.add(tri);
			ThreadPools.executeOnce("speedtest", () -> {
				try {
					tri.setTimestap(v.test());
					tri.setDes(v.getDes() + "," + v.getLastDetailTestInfo());
				} catch (Exception e) {
					// 0 marks a test that threw, which keeps it distinct from -1 for not finished.
					tri.setTimestap(0);
					tri.setDes(tri.getDes() + ", exception:" + e + e.getMessage());
				}
				// This is reached after success or a caught exception, so throwing tests do not
				// hold up the wait.
				latch.countDown();
			});
			// Pauses about 10 microseconds between submissions.
			LockSupport.parkNanos(10000);
		});
		try{
			boolean await = latch.await(6, TimeUnit.SECONDS);
			if(!await) {
				OperationContextCreator.getOrCreateForBos();
				log.warn("test component timeout");
			}
			return testResult;
		}catch (InterruptedException e) {
			// On interruption, returns the rows as they stand, including unfinished ones at -1.
			return testResult;
		}
	}
	
	public static void registerTester(TesterCreator tester) {
		testers.add(tester);
	}
	
	private List<SpeedTest> getSpeedTesters(){
		List<SpeedTest> ls = new ArrayList<>();
		testers.forEach(tester -> ls.addAll(tester.getTesters()));
		return ls;
	}
}
