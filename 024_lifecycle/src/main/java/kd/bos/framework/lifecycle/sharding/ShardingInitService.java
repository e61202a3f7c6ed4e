/*
 * On start, loads ShardingManager by name, fetches its instance through the static get method and
 * calls setupXDB with the fetch size. The started flag is set only after that succeeds, so a
 * failed setup leaves isStarted false and the exception leaves start.
 */
package kd.bos.framework.lifecycle.sharding;

import java.lang.reflect.InvocationTargetException;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 分片初始化服务：节点启动时设置 xdb（分片配置、锁、ID、事件总线及各节点间的通知），各账套的分片配置在首次使用时加载。
 * 分片管理器在 kd.bos.db（依赖本模块之下的部件），故经反射取得
 */
public class ShardingInitService extends IdleService {

	private static final String SHARDING_MANAGER = "kd.bos.db.sharding.ShardingManager";

	/** 与 xdb 的默认值相同 */
	private static final int QUERY_FETCH_SIZE = 1000;

	@Override
	public void start() {
		try {
			Class<?> cls = Class.forName(SHARDING_MANAGER);
			Object manager = cls.getMethod("get").invoke(null);
			cls.getMethod("setupXDB", int.class).invoke(manager, QUERY_FETCH_SIZE);
		} catch (InvocationTargetException e) {
			// A failure inside get or setupXDB is rethrown as itself when it is a RuntimeException
			// and wrapped otherwise, so callers see the real cause rather than the reflection
			// wrapper.
			Throwable t = e.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (ReflectiveOperationException e) {
			// A missing class or method is reported with the manager's class name.
			throw new IllegalStateException("Can't set up sharding by " + SHARDING_MANAGER, e);
		}
		super.start();
	}
}
