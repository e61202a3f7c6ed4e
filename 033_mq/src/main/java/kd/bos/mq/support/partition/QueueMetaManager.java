/*
 * Stores partition queue metadata strings through the MC data-save service and restores them into
 * ZooKeeper after startup. persistenceQueueMeta writes each key once per process, guarded by an
 * in-memory set, and ZKQueueManager.saveMqQueueMeta calls it whenever it records a queue.
 * startQueueMetaManage schedules restoreQueueMeta once on a single daemon thread. That method
 * reads every stored entry and splits it back into region, queue name and app id. For queues that
 * still have a definition but no ZooKeeper metadata, it re-broadcasts the consumer over HTTP and
 * saves the metadata again.
 */
package kd.bos.mq.support.partition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.StringUtils;

public class QueueMetaManager {
    private static Log logger = LogFactory.getLog(QueueMetaManager.class);
    private static final String QUEUE_META_DCID = "mqtx-queuemeta";

    private static final String LOCK_KEY = "QueueMetaManager-persistenceQueueMeta";
    private static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";
    private static final String MC_API_SET_MC_DATA = "/kapi/app/mc/DataSaveSetService";
    private static final Set<String> cache = new HashSet<>();

    private QueueMetaManager() {

    }

    /**
     * A daemon thread, so the pending restore does not keep the JVM alive.
     */
    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r);
        thread.setName("QueueMetaManager Scheduled");
        thread.setDaemon(true);
        return thread;
    });

    public static void startQueueMetaManage() {
        // 延迟90秒启动元数据恢复
        ses.schedule(QueueMetaManager::restoreQueueMeta, 90, TimeUnit.SECONDS);
    }

    private static void restoreQueueMeta() {
        BroadcastConsumer broadcastConsumer = (BroadcastConsumer) ExtensionFactory.getExtensionFacotry(BroadcastConsumer.class)
                .getExtension("http");
        // An empty key leaves out the key filter, so all stored entries are returned. Any result
        // that is not a List, including null after an error, skips the restore.
        Object rs = getMetaQueue("");
        if (rs instanceof List) {
            List queueMetas = (List) rs;
            for (Object queueMeta : queueMetas) {
                // Entries have the form region@#queueName@#appId built by
                // ZKQueueManager.saveMqQueueMeta. For example, "r1@#orders@#app1" yields region
                // r1, queue orders and app app1.
                String[] split = ((String) queueMeta).split(ZKQueueManager.SPLIT_KEY);
                String region = split[0];
                String queueName = split[1];
                String appId = split[2];
                String originQueueRealName = QueueManager.getRealQueueName(region, queueName);
                QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, originQueueRealName);
                // Queues with no definition for their base real name in this process are skipped.
                if(def == null) {
                    continue;
                }
                if (ZKQueueManager.existQueueMeta((String) queueMeta)) {
                    continue;
                }

                // The per-app real queue name is derived from queueName.appId (for example
                // orders.app1), not from the base queue name.
                String queueNameWithAppId = queueName + "." + appId;
                String realQueueName = QueueManager.getRealQueueName(region, queueNameWithAppId);
                try {
                    broadcastConsumer.broadRegisterConsumer(region, queueName, realQueueName, appId);
                    // The metadata is saved even when the broadcast result is NONE; only an
                    // exception stops it for that entry.
                    ZKQueueManager.saveMqQueueMeta(region, queueName, appId, realQueueName);
                } catch (Exception e) {
                    logger.error("restore queue {} fail", realQueueName, e);
                }

            }
        }
    }


    /**
     * 持久化队列元数据
     */
    public static void persistenceQueueMeta(String queueMeta) {
        if (!cache.contains(queueMeta)) {
            Map<String, Object> map = new HashMap<>(3);
            map.put("DCID", QUEUE_META_DCID);
            map.put("key", queueMeta);
            map.put("value", queueMeta);
            try {
                MCApiUtil.getMCAPIInfo(MC_API_SET_MC_DATA, true, null, map);
            } catch (KDException e) {
                logger.error("persistenceMetaQueue for {} error,errorMessage:{}", queueMeta, e.getArgs());
            } catch (Exception e) {
                logger.error("persistenceMetaQueue for {} error,errorMessage:{}", queueMeta, e.getMessage());
            }
            // The key is cached even when the write failed, so later calls in this process do not
            // write that key again.
            cache.add(queueMeta);
        }

    }

    /**
     * 根据key查询队列元数据
     *
     * @param key 为空时不作为查询条件
     * @return
     */
    private static Object getMetaQueue(String key) {
        Object obj = null;
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", QUEUE_META_DCID);
        if (StringUtils.isNotEmpty(key)) {
            map.put("key", key);
        }
        try {
            obj = MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
        } catch (KDException e) {
            // A KDException with error code 626 is dropped without logging. Any failure leaves the
            // result null.
            if (!"626".equals(e.getErrorCode().getCode())) {
                logger.error("The apiMetadata's signature query db error,errorMessage:" + e.getArgs());
            }
        } catch (Exception e) {
            logger.error("The apiMetadata's signature query db error,errorMessage:" + e.getMessage());
        }
        return obj;
    }

}
