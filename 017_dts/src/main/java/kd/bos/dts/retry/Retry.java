/*
 * Re-syncs records that failed to reach a destination. retry splits the ids into batches of 1000;
 * for each batch, subRetry first deletes the ids at the target, then queries those rows from the
 * source and inserts them again through the destination's OutputIUD. send defers the work by
 * putting the same rule, entity and ids on the retry queue. failedForRetryIds stores the ids for a
 * later run and suspends the entity.
 */
package kd.bos.dts.retry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.OutputFactory;
import kd.bos.dts.OutputIUD;
import kd.bos.dts.RowInfo;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.init.QueryAndImport;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.query.QFilter;

/**
 * Retry Console Service
 * Deletes the given ids at the target, then imports them again from the source.
 */
public class Retry {

	/**
	 * Used as the configured entity fields of the SyncConfigInfo built for the re-import.
	 */
	private static final String ALLFILTER = "*";
	
	/*
	 *  Singleton Reference
	 */
	private static class RetryServiceHandler {
		private static final Retry instance = new Retry();
	}
	
	public static Retry get() {
		return RetryServiceHandler.instance;
	}
	
	/**
	 * send retry msg to the retry queue
	 */
	public void send(DestinationTransRule destRule,String entityNumber,List<Object> ids){
		Map<String,Object> m=new HashMap<String,Object>();
		m.put("destination", destRule);
		m.put("entityNumber", entityNumber);
		m.put("ids", ids);
		// RetryConsumer reads these same three map keys back from the message.
		DtsMsgSender.send("dts", "kd.bos.service.dts.sync_data_retry_queue", m);
	}
	
	public void retry(DestinationTransRule destRule,String entityNumber,List<Object> ids){
		int batchSize=1000;
		if(ids.size()<=batchSize){
			subRetry(destRule, entityNumber, ids, batchSize);
		}
		else{
			List<Object> subids=new ArrayList<Object>();
			ids.forEach((v)->{
				if(subids.size()<batchSize){
					subids.add(v);
				}
				else{
					subRetry(destRule, entityNumber, subids, batchSize);
					subids.clear();
					subids.add(v);
				}
			});
			if(!subids.isEmpty()){
				subRetry(destRule, entityNumber, subids, batchSize);
			}
		}
	}
	
	private void subRetry(DestinationTransRule destRule,String entityNumber,List<Object> ids,int batchSize){
		//1.delete first
		delete(destRule, entityNumber, ids, batchSize);
		
		List<Object> filterIds=ids;

		// Ids are converted to Long so the in filter matches an integer key. A String that does
		// not parse throws, and the catch falls back to the original list. Values that are not a
		// Long, String or Number are left out of the converted list.
		if(DtsUtils.isEntityPkyIsInteger(entityNumber)) { //pk为整数，需要填为Long!
			List<Object> realIds=new ArrayList<Object>(ids.size());
			try {
				ids.forEach((id)->{
					//主键可能以字符串形式传入，转换为Long
					if(id instanceof Long) {
						realIds.add(id);
					}else if(id instanceof String) {
						realIds.add(Long.parseLong((String)id));
					}else if(id instanceof Number) {
						realIds.add(((Number)id).longValue());
					}
				});
				filterIds=realIds;
			}catch(Exception e) {
				filterIds=ids;
			}
		}
		
		//2.import filter data
		String pkName=DtsUtils.getEntityPKName(entityNumber);
		QFilter filter = new QFilter(pkName, "in", filterIds);
		QFilter[] filters =new QFilter[]{filter};
		SyncConfigInfo scinfo=new SyncConfigInfo();
		scinfo.setEntitynumber(entityNumber);
		scinfo.setConfiggedEntityfields(ALLFILTER);
		OutputIUD outputiud=OutputFactory.getOutputterIUD(destRule);
		Consumer<List<RowInfo>> consumer=(data)->{
			//move the data to target
			outputiud.insertTrans(data);
		};
		LockSupport.parkNanos(5000000);  // 5 ms
		// Rows read for the filter go to the consumer, which inserts each chunk at the target.
		QueryAndImport.get().importData(destRule, scinfo,batchSize,consumer,filters);
	}

	
	public void delete(DestinationTransRule destRule, String entityNumber,List<Object> ids,int batchSize){
		String deleteType=OperationType.DELETE.getName();
		List<RowInfo> esconsumers =new ArrayList<RowInfo>(4);
		String tableName=DtsUtils.getTableNameByEntityNumber(entityNumber);
		OutputIUD outputiud=OutputFactory.getOutputterIUD(destRule);
		
		for(Object id:ids) {
			RowInfo r = new RowInfo();
			r.setType(deleteType);
			r.setKey(id);
			r.setTable(tableName);
			r.setEntityNumber(entityNumber);//设置实体标识
			esconsumers.add(r);
			// The list is flushed once it holds batchSize+1 rows, so with 1000 each delete call in
			// the loop carries 1001 rows, and the loop continues with an empty list.
			if(esconsumers.size()>batchSize){
				outputiud.deleteTrans(esconsumers);
				esconsumers.clear(); //clear & keep order!
			}
		}
		if(esconsumers.size()>0){
			outputiud.deleteTrans(esconsumers);
		}
	}
	

	
	/**
	 * record the failed ids and mark the entity status as error
	 * @param destination
	 * @param entityNumber
	 * @param ids
	 */
	public void failedForRetryIds( DestinationTransRule destination,String entityNumber,List<Object> ids) {
		//1.save the failed ids. 
		RetryStroage.get().store(destination, entityNumber, ids);
		
		//2.modify the entity status to error
		DtsSnapConfigDao.instance.suspendOnlineException(entityNumber, destination);
	}
}
