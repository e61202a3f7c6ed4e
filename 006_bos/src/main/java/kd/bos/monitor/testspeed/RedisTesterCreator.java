/*
 * Reads RedisFactory's static poolMap field by reflection and creates one RedisSpeedTest for each
 * map key, using the key as the url.
 */
package kd.bos.monitor.testspeed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RedisTesterCreator implements TesterCreator {

	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<>();
		try {
			Class<?> redisfactorycl = Class.forName("kd.bos.redis.RedisFactory");
			Field filed = redisfactorycl.getDeclaredField("poolMap");
			filed.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, Object> poolmap = (Map<String, Object>) filed.get(redisfactorycl);
			poolmap.forEach((k, v) -> testls.add(new RedisSpeedTest(k)));
		} catch (Exception e) {
		}
		// If any reflection step fails, the exception is swallowed and the list comes back empty,
		// so no Redis rows are shown.
		return testls;
	}

}
