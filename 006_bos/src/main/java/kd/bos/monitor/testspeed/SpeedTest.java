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
	default long test(){
		long start = System.currentTimeMillis();
		doTest();
		return System.currentTimeMillis() - start;
	}
}
