/*
 * Handles one message from the retry queue. It unpacks the destination rule, entity number and
 * ids, and waits until the entity's GidCaution is no longer initialising. It then runs Retry
 * inside an ASYNCSENDED retry context. On failure it logs the stack to Oplog, reports the error
 * for the ids, and passes them to failedForRetryIds so RetryService can try them again.
 */
package kd.bos.dts.retry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.oplog.Oplog;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.DestinationTransRule;

public class RetryConsumer implements MessageConsumer{
	@Override
	public void onMessage(Object obj, String msgId, boolean b, MessageAcker msgAcker) {
	    Map<String,Object> m=(Map<String,Object>)obj;
	    String entityNumber=(String)m.get("entityNumber");
	    List<Object> ids=(List<Object>)m.get("ids");
	    DestinationTransRule destRule =(DestinationTransRule) m.get("destination");
		// The caution key combines entity, destination type name, region and mapping rule, so the
		// wait applies only to that split.
		String ckey = DtsUtils.getEntitySplitKey(entityNumber, destRule.getType().getName(),destRule.getRegion(),destRule.getMappingrule());
		GidCaution guation =GidCautionFactory.get(ckey);
		// Checks once a second, with no time limit, while initialisation is in progress.
		while(guation.isInitializing()) {
			LockSupport.parkNanos(1000000000);// 1s
		}
		try (DtsRetryContext context = DtsRetryContext.create(RetrySourceType.ASYNCSENDED)){
			Retry.get().retry(destRule, entityNumber, ids);
			String businessType =destRule.getBusinessType();
			StringBuilder stringBuilder = new StringBuilder("kd.bos.dts.DtsMsgConsumer#RetryConsumer:");
			stringBuilder.append(",businessType#").append(businessType);
			stringBuilder.append(",entityNumber#").append(entityNumber);
			DtsUtils.logInfo(stringBuilder.toString());
		}catch(Exception exp) {
			//记录此条同步错误数据的相关信息，并保存失败的ids以便重试
			Thread.interrupted(); //clear the interrupted flag
			Oplog.get().error(destRule.getType().getName()+"-"+destRule.getRegion(),"retry insert", entityNumber, 0, ExceptionLogger.getStack(exp));
			DestinationRuleConfig dest = DestinationRuleConfig.get(entityNumber, destRule);
			DtsStatusReporterFactory.get().confInitCountReportError(exp, dest, ids.size(), "retry insert");
			
			Retry.get().failedForRetryIds( destRule,  entityNumber, ids);
		}
	}
}
