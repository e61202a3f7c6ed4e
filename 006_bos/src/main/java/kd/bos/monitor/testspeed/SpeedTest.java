package kd.bos.monitor.testspeed;

public interface SpeedTest {
	
	void doTest();

	String getName();
		
	default String getLastDetailTestInfo() {
		return "";
	}
	
	String getDes();
	
	/**
	 * Wall-clock milliseconds spent in doTest, including any failure handling inside it.
	 */
	default String getUrl() {
		return null;
	}

	default String getStatusDes() {
		return null;
	}

	/**
	 * Runs the test into the row: its time and description, or time 0 and the exception when it
	 * threw.
	 */
	default void getTestResult(TestResultInfo tri) {
		try {
			tri.setTimestap(test());
			tri.setDes(getDes() + "," + getLastDetailTestInfo());
		} catch (Exception e) {
			// 0 marks a test that threw, which keeps it distinct from -1 for not finished.
			tri.setTimestap(0);
			tri.setDes(tri.getDes() + ", exception:" + e + e.getMessage());
		}
	}

	default long test(){
		long start = System.currentTimeMillis();
		doTest();
		return System.currentTimeMillis() - start;
	}
}
