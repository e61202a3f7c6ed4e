/*
 * Shared contract for component speed tests. test() times doTest() with the wall clock, and
 * getTestResult() turns that time and the description into a TestResultInfo. Implementations can
 * override test(), the grading or the status text to fit their own limits.
 */
package kd.bos.eye.api.speedtest;

import kd.bos.monitor.testspeed.TestResultInfo;

public interface SpeedTest extends kd.bos.monitor.testspeed.SpeedTest {
    void doTest();

    String getName();

    default String getLastDetailTestInfo() {
        return "";
    }

    String getUrl();

    String getDes();

    /**
     * Measures the whole doTest() call, so any setup inside it counts toward the time.
     */
    default long test() {
        long start = System.currentTimeMillis();
        doTest();
        return System.currentTimeMillis() - start;
    }

    default void getTestResult(TestResultInfo info) {
        try {
            long timestamp = test();
            info.setDes(getDes() + " " + getLastDetailTestInfo());

            // Default grading: 0 to 10 ms gives status 1, 11 to 100 ms gives 2, above 100 ms gives
            // 3; a negative time sets no status.
            if (timestamp >= 0 && timestamp <= 10) {
                info.setStatus(1);
            } else if (timestamp > 10 && timestamp <= 100) {
                info.setStatus(2);
            } else if (timestamp > 100) {
                info.setStatus(3);
            }
            info.setTimestap(timestamp);
        } catch (Exception e) {
            // On failure the time is set to -1 and the exception message replaces the detail text.
            info.setTimestap(-1L);
            info.setDes(getDes() + ",exception:" + e.getMessage());
        }

    }

    default String getStatusDes() {
        return "正常：<=10ms, 慢：>10ms&<=100ms, 超慢：>100ms";
    }

}
