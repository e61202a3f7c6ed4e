/*
 * Makes one connection test for each entry from DataSourceFactory.getAllDBInstanceDataSource(),
 * reading each entry as url, user and password at indexes 0, 1 and 2.
 */
package kd.bos.monitor.testspeed;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.datasource.DataSourceFactory;

public class KDConnectionTesterCreator implements TesterCreator {

	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<SpeedTest>(2);
		List<String[]> allDBInstanceDataSource = DataSourceFactory.getAllDBInstanceDataSource();
		for (String[] strings : allDBInstanceDataSource) {
			KDConnectionSpeedTest kdConnectionSpeedTest = new KDConnectionSpeedTest(strings[0], strings[1]);
			// The password has to be set before doTest runs, because doTest connects with the same
			// Properties object.
			kdConnectionSpeedTest.setPassword(strings[2]);
			testls.add(kdConnectionSpeedTest);
		}
		return testls;
	}

}
