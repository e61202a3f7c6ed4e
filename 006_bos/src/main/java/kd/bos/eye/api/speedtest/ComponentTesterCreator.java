/*
 * getTesters builds a new list on each call from the servers this node has already connected to,
 * so a component not yet used gets no test.
 */
package kd.bos.eye.api.speedtest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.eye.api.speedtest.mq.MqTesterCreator;
import kd.bos.monitor.testspeed.TesterCreator;
import kd.bos.zk.ZKFactory;

/**
 * The console's speed tests of this node's components, in this order: each Redis and ZooKeeper
 * server in use (the keys of their factories' pools), each database instance of the accounts
 * (pooled and through the KSQL driver), the management centre (mc.server.url); ALL adds the MQ
 * of region demo.
 */
public class ComponentTesterCreator implements TesterCreator {

	/**
	 * Component tests first, then the MQ ones.
	 */
	public static final List<TesterCreator> ALL = Arrays.asList(new ComponentTesterCreator(), new MqTesterCreator());

	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<>();
		try {
			// RedisFactory keeps its pools private; the monitor's twin reads them the same way.
			Field field = Class.forName("kd.bos.redis.RedisFactory").getDeclaredField("poolMap");
			// Needed because the field is private; a missing class or field skips only the Redis
			// tests.
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).keySet().forEach(k -> testls.add(new RedisSpeedTest((String) k)));
		} catch (ReflectiveOperationException e) {
			// no Redis in this node
		}
		ZKFactory.poolMap.keySet().forEach(k -> testls.add(new ZKSpeedTest(k)));
		// Each instance yields two tests: the pooled one gets all six fields, and the driver one
		// only the first three, without tenant, account or route.
		for (String[] ds : DataSourceFactory.getAllDBInstanceDataSource()) {
			KDConnectionSpeedTest pooled = new KDConnectionSpeedTest(ds[0], ds[1]);
			pooled.setPassword(ds[2]);
			pooled.setTenantId(ds[3]);
			pooled.setAccountId(ds[4]);
			pooled.setRouteKey(ds[5]);
			testls.add(pooled);
			KDDriverConnectionSpeedTest driver = new KDDriverConnectionSpeedTest(ds[0], ds[1]);
			driver.setPassword(ds[2]);
			testls.add(driver);
		}
		// Added even when mc.server.url is unset, in which case it gets null.
		testls.add(new MCSpeedTest(System.getProperty("mc.server.url")));
		return testls;
	}
}
