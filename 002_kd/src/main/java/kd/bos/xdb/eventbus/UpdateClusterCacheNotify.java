/*
 * Spreads a committed sharding data move to other instances. notify attaches the caller's tenant
 * and account to the event and hands it to BroadcastService by reflection, naming this class and
 * its updateCache method. updateCache rebuilds the request context from the event, lets the main
 * table's sharding strategy react, and logs failures rather than rethrowing them.
 */
package kd.bos.xdb.eventbus;

import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;

public class UpdateClusterCacheNotify implements XDBLogable{
	private static Class<?> broadcastClass;
	private static Method broadcastMessage;
	private static Log logger = LogFactory.getLog(UpdateClusterCacheNotify.class);
	static{
		try {
			broadcastClass = Class.forName("kd.bos.mq.broadcast.BroadcastService");
			
			Method[] methods = broadcastClass.getDeclaredMethods();
			// Takes the first declared method called broadcastMessage; if none exists, the field
			// stays null and notify silently does nothing.
			for(Method m : methods) {
				if(m.getName().equals("broadcastMessage")){
					broadcastMessage = m;
					break;
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	public static void updateCache(ShardingDataMoveCommittedEvent event) {
		// The resource closes before finally runs, so the previous request context is restored
		// before ThreadLocals.release, also when the update failed.
		try(AutoCloseable ac = event.getRequestContextInfo().setupThreadRequestContext();){
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(event.getMainTable());
			if(config != null){
				config.getShardingStrategy().onShardingDataMoveCommitted(event.getShardingDataMoveMetaList(),true);
			}
			if(logger.isInfoEnabled()) {
				logger.info(String.format("UpdateClusterCacheNotify receive toUpdateTable:%s,InstanceId:%s", event.getMainTable(),Instance.getInstanceId()));
			}
		}catch(Exception e){
			log.error("updateCache event " + event.getClass().getName() + " error: " + e.getMessage(), e);
		}finally{
			ThreadLocals.release();
		}
	}
	public static void notify(ShardingDataMoveCommittedEvent event) {
		if(broadcastMessage != null) {
			try {
				// RequestContextInfo.get throws when the thread has no request context, and that
				// failure is wrapped into the KDException below.
				event.setRequestContextInfo(RequestContextInfo.get());
				broadcastMessage.invoke(broadcastClass,UpdateClusterCacheNotify.class.getName(),"updateCache",new Object[]{event});
				if(logger.isInfoEnabled()) {
					logger.info(String.format("UpdateClusterCacheNotify send toUpdateTable:%s,InstanceId:%s", event.getMainTable(),event.getInstanceId()));
				}
			} catch (Exception e) {
				throw new KDException(e , BosErrorCode.mqException,"broadcast message error");
			} 
		}
	}
}
