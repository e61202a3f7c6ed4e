/*
 * Supplies the speed tests for one kind of component to SpeedTestExecuter.
 */
package kd.bos.monitor.testspeed;

import java.util.List;

public interface TesterCreator {
	List<? extends SpeedTest> getTesters();
}
