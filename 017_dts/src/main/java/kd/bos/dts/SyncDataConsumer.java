/*
 * Consumes data-sync queue messages. Each message is a map holding the operation type, destination
 * rule and sync value, and the whole map goes to the Consumer from ConsumerFactory. Success and
 * failure are both reported to the status reporter with the time elapsed since the value's
 * timestamp. Failures also go to the operation log, then the message is discarded if it is a
 * resend and denied otherwise.
 */
package kd.bos.dts;

import java.util.Map;

import kd.bos.dts.consume.Consumer;
import kd.bos.dts.consume.ConsumerFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.ksql.DataSqlSyncValue;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.oplog.Oplog;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;

public class SyncDataConsumer implements MessageConsumer {

    private Consumer consumer;

    public SyncDataConsumer() {
        consumer = ConsumerFactory.getConsumer();
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // 数据封装成map。
        @SuppressWarnings("unchecked") Map<String, Object> content = (Map<String, Object>) message;

        // 增删改标识
        String type = (String) content.get("optype");
        // These casts and the rule-config lookup run before the try, so a failure here reaches the
        // caller without the deny or discard below.
        DestinationTransRule destinationType = (DestinationTransRule) content.get("destination");
        DataSyncValue value = (DataSyncValue) content.get("datasyncvalue");
        DestinationRuleConfig entityRuleConfig =
            DestinationRuleConfig.get(value.getEntityNumber(), destinationType);
        try {
            consumer.consum(content);
            // Elapsed time is now minus getTimestap(). For a DataSqlSyncValue the type gets a "Sql
            // " prefix, so optype X is reported as "Sql X".
            DtsStatusReporterFactory.get().realtimeReport(value.getGid(), entityRuleConfig,
                (value instanceof DataSqlSyncValue ? "Sql " : "") + type, value.getCount(),
                DtsStatusType.DATA_SYNCED, System.currentTimeMillis() - value.getTimestap());
            // 日志打印
            String entityNumber = value.getEntityNumber();
            String businessType = destinationType.getBusinessType();
            StringBuilder stringBuilder = new StringBuilder("kd.bos.dts.DtsMsgConsumer#SyncDataConsumer:");
            stringBuilder.append(",businessType#").append(businessType);
            stringBuilder.append(",entityNumber#").append(entityNumber);
            stringBuilder.append(",type#").append(type);
            DtsUtils.logInfo(stringBuilder.toString());
        } catch (Exception e) {
            // 失败处理
            Oplog.get().error(
                destinationType.getType().getName() + "-" + destinationType.getRegion(), type,
                value.getEntityNumber(), 0, ExceptionLogger.getStack(e));
            // Unlike the success report, the type is passed here without the "Sql " prefix.
            DtsStatusReporterFactory.get().realtimeExceptionReport(e, value.getGid(), entityRuleConfig,type,
                value.getCount(), DtsStatusType.DATA_SYNCED_EXCEPTION,
                System.currentTimeMillis() - value.getTimestap());
            // A resent message that fails again is discarded and logged. A first failure is
            // denied.
            if(resend){
                acker.discard(messageId);
                ExceptionLogger.error(this.getClass(), "dtsmessage consumer error", e);
            }else{

                acker.deny(messageId);
            }
        }
    }

}
