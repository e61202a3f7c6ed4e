/*
 * Makes one ZKSpeedTest for each url key in ZKFactory.poolMap, so only urls that already have a
 * pool are tested.
 */
package kd.bos.monitor.testspeed;

import java.util.ArrayList;
import java.util.List;

import kd.bos.zk.ZKFactory;

public class ZKTesterCreator implements TesterCreator{

	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<SpeedTest>();
		ZKFactory.poolMap.forEach((k,v) -> testls.add(new ZKSpeedTest(k)));
		return testls;
	}

}
