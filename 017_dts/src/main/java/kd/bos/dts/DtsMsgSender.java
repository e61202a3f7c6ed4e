/*
 * Publishes message maps to the message queue. Both send methods first check whether to suppress
 * the message. During an upgrade the message is dropped; for a config-queue message without a
 * change key, a local config init runs instead. Otherwise they open a publisher on the given
 * region and the queue name from getQueue, publish once and close it. With queue splitting on,
 * getQueue appends a split key built from the message's business type and entity.
 */
package kd.bos.dts;

import java.util.List;
import java.util.Map;

import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.init.QueryGenRow;
import kd.bos.dts.init.async.AsyncInitializeImport;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.agent.UpgraderStatus;

public class DtsMsgSender {

    /**
     * The route key is used only by publishInDbTranscation; send has none.
     */
    public static void sendWithTranscation(String region, String queue, Map<String, Object> msg, String routeKey) {
    		if(checkUpgraderingAndConfigChange(queue,msg))
    			return;
        // A new publisher is created and closed for every message.
        MessagePublisher p = MQFactory.get().createSimplePublisher(region, getQueue(queue, msg));
        p.publishInDbTranscation(routeKey, msg);
        p.close();
    }

    public static void send(String region, String queue, Map<String, Object> msg) {
        
    		if(checkUpgraderingAndConfigChange(queue,msg))
    			return;
        MessagePublisher p = MQFactory.get().createSimplePublisher(region, getQueue(queue, msg));
        p.publish(msg);
        p.close();
    }

    /**
     * A return of true means the caller must not publish.
     */
    private static boolean checkUpgraderingAndConfigChange(String queue,Map<String, Object> msg) {
        //升级时不发送任何publisher
    		if(UpgraderStatus.status.isUpgradering()) {
    			return true;
    		}
    		// Queue names are compared ignoring case. A config message without a change key is
    		// replaced by a local doInitConfig call.
    		if(queue.equalsIgnoreCase(Constant.DTS_CONFIG_QUEUE) && msg.get("dts_config_change_key")==null){
    			DtsConfigMonitor.get().doInitConfig();
    			return true;
    		}
    		return false;
    }
    
    /**
     * With splitting on, the queue name is the base name plus the split key for the business type
     * and entity. The message map must carry, per queue: for config, dts_config_change_key (a
     * SyncConfigCompareInfo); for retry, destination and entityNumber; for async import, consumers
     * and rowGenerators (a QueryGenRow first); otherwise, datasyncvalue
     * and destination. optype is used only in the log line.
     */
    private static String getQueue(String queue, Map<String, Object> msg) {
        if (DtsUtils.isDtsQueueSplit()) {
            // type stays null except in the last branch, so only data-message log lines carry it.
            String type=null;
            String businessType;
            String entityNumber;
            if(queue.equalsIgnoreCase(Constant.DTS_CONFIG_QUEUE)){
                SyncConfigCompareInfo compare = (SyncConfigCompareInfo)msg.get("dts_config_change_key");
                businessType = compare.getBusinessType();
                entityNumber = compare.getEntitynumber();
            }else if(queue.equalsIgnoreCase(Constant.DTS_RETRY_QUEUE)){
                DestinationTransRule destRule = (DestinationTransRule)msg.get("destination");
                businessType = destRule.getBusinessType();
                entityNumber = (String)msg.get("entityNumber");
            }else if(queue.equalsIgnoreCase(Constant.DTS_ASYNC_INIT_QUEUE)){
                // 异步导入: 目标规则在 consumers 下, 实体取自首个行生成器(QueryGenRow)
                businessType = ((DestinationTransRule)msg.get(AsyncInitializeImport.DESTINATIONTYPE)).getBusinessType();
                // The rowGenerators list must be non-empty; only its first element decides the
                // entity.
                entityNumber = ((QueryGenRow)((List<?>)msg.get(AsyncInitializeImport.ROWGENERATORS)).get(0)).getEntityNumber();
            }else{
                DataSyncValue value = (DataSyncValue) msg.get("datasyncvalue");
                DestinationTransRule rule = (DestinationTransRule) msg.get("destination");
                entityNumber = value.getEntityNumber();
                businessType = rule.getBusinessType();
                type=(String)msg.get("optype");
            }
            // The split key is appended with no separator; a base name "q" and key "k" give "qk".
            String queueName = queue + DtsConfig.get().getDtsQueueSplitKey(businessType, entityNumber);
            StringBuilder stringBuilder=new StringBuilder("kd.bos.dts.DtsMsgSender#send:");
            stringBuilder.append("queueName#").append(queueName);
            stringBuilder.append(",businessType#").append(businessType);
            stringBuilder.append(",entityNumber#").append(entityNumber);
            if(type!=null){
                stringBuilder.append(",type#").append(type);
            }
            // Written only while dts.debug.log is on.
            DtsUtils.logInfo(stringBuilder.toString());
            return queueName;
        }
        // With splitting off, the base name is returned unchanged and msg is never read.
        return queue;
    }
}
