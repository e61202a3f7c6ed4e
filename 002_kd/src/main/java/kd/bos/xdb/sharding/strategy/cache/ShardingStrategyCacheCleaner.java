/*
 * Clears a table group's sharding strategy caches on this instance and on the other cluster
 * instances, then waits for their acknowledgements. initEventBus must run first so both handlers
 * are subscribed on the shared channel. clearStrategyCache clears locally, registers a latch and a
 * pending-instance list under the event id, publishes, and blocks for up to ten seconds. Each
 * incoming ack removes its instance from the list and counts the latch down.
 */
package kd.bos.xdb.sharding.strategy.cache;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.util.DisCardUtil;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.util.LRUCacheMap;

/**
 * 清理策略相关的缓存，因为会有多个实例，因此需要通过一个服务来同时通知到多个节点
 */
public final class ShardingStrategyCacheCleaner implements XDBLogable
{
	/**
	 * Both maps are keyed by clear-event id, hold at most 100 entries and are synchronized; an ack
	 * whose id was already evicted is ignored.
	 */
	private static final Map<Long, CountDownLatch> eventAckMap = Collections
			.synchronizedMap(new LRUCacheMap<Long, CountDownLatch>(100));
	private static final Map<Long, List<String>> unAckNode = Collections
			.synchronizedMap(new LRUCacheMap<Long, List<String>>(100));
	static final String channel = "xdb-strategy-cache";

	public static void initEventBus()
	{
		EventBus.subscribe(channel, ClearShardingStrategyCacheEvent.class, new ClearShardingStrategyCacheEventHandler());
		EventBus.subscribe(channel, ClearShardingStrategyCacheAckEvent.class, new ClearShardingStrategyCacheAckEventHandler());
		EventBus.startService(channel);
	}

	public static boolean clearStrategyCache(String oneOfGroupTable)
	{
	    oneOfGroupTable = oneOfGroupTable.toLowerCase();

        ClearShardingStrategyCacheEventHandler.clearCache(oneOfGroupTable);

		ClearShardingStrategyCacheEvent event = new ClearShardingStrategyCacheEvent(oneOfGroupTable);

		List<String> instances = getInstances();
		// The sender is excluded, so the latch waits only for the other instances.
		instances.remove(event.getInstanceId());
		int notifyCount = instances.size();

		CountDownLatch cd = new CountDownLatch(notifyCount);
		eventAckMap.put(event.getId(), cd);
		unAckNode.put(event.getId(), instances);

		EventBus.publish(channel, event);

		try
		{
			cd.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			DisCardUtil.discard();
		}

		// instances is the same list held in unAckNode, so at this point it names only the
		// instances that have not acknowledged.
		log.info("Clear strategy cache instances(" + (notifyCount - cd.getCount()) + "/" + notifyCount + "): " + instances);

		return cd.getCount() == 0;
	}

	public static void ackClearStrategyCache(long ackId, String instanceId)
	{
		List<String> instances = unAckNode.get(ackId);
		if (instances != null && !instances.isEmpty())
		{
			instances.remove(instanceId);
		}

		CountDownLatch cd = eventAckMap.get(ackId);
		if (cd != null)
		{
			cd.countDown();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> getInstances() {
		try
		{
			Method method = Class.forName("kd.bos.dlock.DLockUtil").getMethod("getInstanceList");
			method.setAccessible(true);

			List<String> instanceList = (List<String>) method.invoke(null);
			return instanceList;
		} catch (Exception e)
		{
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
}
