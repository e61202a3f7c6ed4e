/*
 * Turns one data change into queue messages. It asks the account's config cache for the entity's
 * rules and, for each rule, builds a map of operation name, rule and value. It then passes that
 * map with the route key to a static send method found by reflection. The method is resolved on
 * first use and kept in a volatile field, so this module needs no compile-time link to the sender.
 */
package kd.bos.orm.datasync.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

/**
 * 同步数据的发送者: 实体的每条同步规则发一条同步消息, 随当前数据库事务提交后发出.
 * 消息由dts(kd.bos.dts.DtsMsgSender, 按名加载)发到同步队列.
 */
public class DataSyncAgent {

    private static final String DTS_REGION = "dts";
    private static final String DATA_SYNC_QUEUE = "kd.bos.service.dts.sync_data_queue";

    private static final DataSyncAgent instance = new DataSyncAgent();

    private volatile Method sendMethod;

    private DataSyncAgent() {
    }

    public static DataSyncAgent get() {
        return instance;
    }

    public void send(DBRoute route, OperationType type, DataSyncValue value) {
        DestinationTransRule[] rules = DataSyncConfigCache.get().getEntitySyncDestinationType(value.getEntityNumber());
        // An entity with no rules sends nothing. An entity with two rules sends two messages that
        // carry the same value object.
        for (DestinationTransRule rule : rules) {
            Map<String, Object> msg = new HashMap<>(4);
            msg.put("optype", type.getName());
            msg.put("destination", rule);
            msg.put("datasyncvalue", value);
            try {
                // The null target fits a static method. If a later rule fails, the earlier
                // messages have already been handed over.
                getSendMethod().invoke(null, DTS_REGION, DATA_SYNC_QUEUE, msg, route.getRouteKey());
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                // Unwraps the sender's own exception: runtime exceptions pass through unchanged,
                // and checked ones are wrapped in KDException.
                throw t instanceof RuntimeException ? (RuntimeException) t : new KDException(t, BosErrorCode.systemError, "dts send error");
            } catch (IllegalAccessException e) {
                throw new KDException(e, BosErrorCode.systemError, "dts send error");
            }
        }
    }

    private Method getSendMethod() {
        // Concurrent first calls may each look the method up; each stores an equivalent Method, so
        // it does not matter which write lands last.
        if (sendMethod == null) {
            try {
                sendMethod = Class.forName("kd.bos.dts.DtsMsgSender").getMethod("sendWithTranscation", String.class,
                        String.class, Map.class, String.class);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.systemError, "get kd.bos.dts.DtsMsgSender method error");
            }
        }
        return sendMethod;
    }
}
