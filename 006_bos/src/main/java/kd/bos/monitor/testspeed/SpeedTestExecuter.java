/*
 * Gathers tests from every registered creator, runs each once on the "speedtest" thread pool and
 * waits at most 6 seconds before returning the result rows. Each row starts with time -1, so a
 * test still running when the wait ends keeps -1 and the handler shows it as over 6000 ms. Workers
 * write into the same row objects, so a late test can still fill in its row after the list has
 * been returned. The no-argument test uses the static registry filled in the static block, and
 * registerTester adds to that registry.
 */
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
	
	private static List<TesterCreator> testers = new ArrayList<>();
	
	static {
		registerTester(new RedisTesterCreator());
		registerTester(new ZKTesterCreator());
		registerTester(new KDConnectionTesterCreator());
		registerTester(new MqTesterCreator());
		registerTester(new BroadcastTesterCreator());
	}
	
	
	public static List<TestResultInfo> test(){
		return test(testers);
	}

	/**
	 * Runs the tests of these creators the same way (the console's speed test brings its own).
	 */
	public static List<TestResultInfo> test(List<? extends TesterCreator> creators){
		List<SpeedTest> testls = instance.getSpeedTesters(creators);
		List<TestResultInfo> testResult = new ArrayList<>();				
		// One count per test; each worker counts down after getTestResult, which catches the
		// test's exceptions itself.
		CountDownLatch latch = new CountDownLatch(testls.size());
		testls.forEach(v -> {
			TestResultInfo tri = new TestResultInfo();
			tri.setDes(v.getDes());
			tri.setName(v.getName());  
			tri.setTimestap(-1);
			tri.setUrl(v.getUrl());
			tri.setStatusDes(v.getStatusDes());
			testResult.add(tri);
			ThreadPools.executeOnce("speedtest", () -> {
				v.getTestResult(tri);
				latch.countDown();
			});
			// Parks for 10,000 ns, which is 10 µs, between submissions.
			LockSupport.parkNanos(10000);
		});
		try{
			boolean await = latch.await(6, TimeUnit.SECONDS);
			if(!await) {
				OperationContextCreator.getOrCreateForBos();
				log.warn("test component timeout");
			}
			// If the wait times out, rows of unfinished tests are returned with their -1 time.
			return testResult;
		}catch (InterruptedException e) {
			return testResult;
		}
	}
	
	public static void registerTester(TesterCreator tester) {
		testers.add(tester);
	}
	
	private List<SpeedTest> getSpeedTesters(List<? extends TesterCreator> creators){
		List<SpeedTest> ls = new ArrayList<>();
		// Rows come out in creator registration order, then in the order each creator lists its
		// tests.
		creators.forEach(tester -> ls.addAll(tester.getTesters()));
		return ls;
	}
}
