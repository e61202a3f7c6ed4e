/*
 * Mirrors the children of one ZooKeeper node through a Curator PathChildrenCache that also caches
 * node data. Lookups read the cache rather than the server, keys are a fresh snapshot of the
 * current children, and added or changed children are fired as changes keyed by the child's name.
 */
package kd.bos.config.client.zk;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.config.client.Configuration;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.utils.ZKPaths;

/**
 * ZooKeeper 目录下的配置: 子节点名为键, 节点数据为值. 新增或修改子节点时通知监听者
 */
public class ZookeeperConfiguration extends Configuration {

	private final String path;
	private final PathChildrenCache cache;

	public ZookeeperConfiguration(String url, String path) {
		this.path = path;
		this.cache = new PathChildrenCache(ZKFactory.getZKClient(url), path, true);
		// Registered before start, so the listener is in place for every event the cache posts.
		cache.getListenable().addListener((client, event) -> {
			if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED
					|| event.getType() == PathChildrenCacheEvent.Type.CHILD_UPDATED) {
				ChildData data = event.getData();
				fireConfigurationChanged(ZKPaths.getNodeFromPath(data.getPath()), value(data));
			}
		});
		try {
			// BUILD_INITIAL_CACHE loads the current children before start returns, so getProperty
			// sees them at once; a failure here ends construction.
			cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
		} catch (Exception e) {
			throw new IllegalStateException("Can't read configuration from " + url + path, e);
		}
	}

	private static String value(ChildData data) {
		return data.getData() == null ? null : new String(data.getData(), StandardCharsets.UTF_8);
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// Example: path /r/configs/common and key x look up child /r/configs/common/x; a missing
		// child, or one with no data, gives the default.
		ChildData data = cache.getCurrentData(ZKPaths.makePath(path, key));
		String v = data == null ? null : value(data);
		return v == null ? defaultValue : v;
	}

	@Override
	public Iterator<String> keys() {
		return toMap().keySet().iterator();
	}

	public Map<String, String> toMap() {
		Map<String, String> map = new LinkedHashMap<>();
		for (ChildData data : cache.getCurrentData()) {
			map.put(ZKPaths.getNodeFromPath(data.getPath()), value(data));
		}
		return map;
	}
}
