/*
 * Builds message queue definitions for data sync, five per split key, registers them with
 * QueueManager under "dts", and keeps in-memory indexes of the resulting queue names.
 * initDtsQueueDefs registers each split key's queues once, both at startup (the configured split
 * keys, or the empty key when splitting is off) and on demand from initQueueIfAbsent. It records
 * every name in a global set and, in business-run mode, in per-appid sets whose appids DtsService
 * reads to decide which electors to start. The account enable and disable methods adjust those
 * same sets, and start and stop wrap lifecycle calls on a queue's consumer.
 */
package kd.bos.dts.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.SyncDataConsumer;
import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.init.DtsConfigureConsumer;
import kd.bos.dts.init.async.AsyncInitializeImportConsumer;
import kd.bos.dts.retry.RetryConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPower;

/**
 * 数据同步多队列构造器
 */
public class DtsMQueueDefManager {
    /** 已初始化队列定义的分割键*/
    private static Map<String, String> hasInitMap = new ConcurrentHashMap<>();
    /**
     * Names of every queue registered through initDtsQueueDefs, plus names added by the account
     * enable method and minus those removed by the disable method.
     */
    private static Set<String> dtsQueueNames = new HashSet<>();
    /**
     * Appids that currently own per-appid queue names: an appid is added when its set is created
     * and removed when its set becomes empty. It is filled only in business-run mode.
     */
    private static Set<String> dtsAppids = new HashSet<>();
    /**
     * Queue names grouped by the appid derived from each name; the sets stay in the map even after
     * they are emptied.
     */
    private static Map<String, Set<String>> appidDtsQueueNames= new ConcurrentHashMap<>();


    /**
     * 启动时加载已配置分割键的队列定义
     */
    public static void initCurrentDtsQueueDefs(){
        // Only one of this and initStaitcDtsQueueDefs does work, because they test isDtsQueueSplit
        // in opposite senses; the config is initialized before its split keys are read.
        if (DtsUtils.isDtsQueueSplit()) {
            DtsConfig.get().initDtsConfig();
            Set<String> splitKeys = DtsConfig.get().getDtsQueueSplitKeys();
            for(String splitKey : splitKeys) {
                initDtsQueueDefs(splitKey);
            }
        }
    }

    /**
     * 初始化非队列分割时的队列定义
     */
    public static void initStaitcDtsQueueDefs(){
        if (!DtsUtils.isDtsQueueSplit()) {
            // Without splitting, the empty key leaves the five base queue names unsuffixed.
            String splitKey = "";
            initDtsQueueDefs(splitKey);
        }
    }

    /**
     * 初始化队列定义
     */
    public static void initDtsQueueDefs(String splitKey){
        // computeIfAbsent runs the registration at most once per split key and blocks concurrent
        // callers for the same key until it finishes; the key itself is stored as the value, so a
        // key present in hasInitMap means its five queues were registered.
        hasInitMap.computeIfAbsent(splitKey, key -> {
            List<QueueDef> queueDefs = getQueueDefs(splitKey);
            for (QueueDef qdef : queueDefs) {
                QueueManager.add("dts", qdef);
                String queueName = qdef.getName();
                dtsQueueNames.add(queueName);
                if (DtsUtils.dtsBizRunEnable()) {
                    String appid = DtsUtils.getAppidBuQueueName(queueName);
                    // This local shadows the static field: the statement above fills the global
                    // set, while this block fills the set for the queue's appid, creating and
                    // indexing that set on first use.
                    Set<String> dtsQueueNames = appidDtsQueueNames.get(appid);
                    if (dtsQueueNames == null) {
                        dtsQueueNames = new HashSet<>(2);
                        dtsAppids.add(appid);
                        appidDtsQueueNames.put(appid, dtsQueueNames);
                    }
                    dtsQueueNames.add(queueName);
                }
            }
            return key;
        });
    }

    /**
     * 如果当前列队还没初始化，则初始化
     * @return 是否已经初始化
     */
    public static boolean initQueueIfAbsent(String businessType, String entityNumber){
        // With DTS disabled for the account nothing is registered, and the queue is reported as
        // already initialized.
        if (!DtsAccountPower.isAccountDtsEnable()) {
            return true;
        }
        String splitKey = DtsConfig.get().getDtsQueueSplitKey(businessType, entityNumber);
        // The answer is taken before registering, so the first caller for a new key gets false and
        // later ones get true; if two callers race, both may see false, but computeIfAbsent still
        // registers the queues once.
        boolean hasInit = hasInitMap.containsKey(splitKey);
        if (!hasInit) {
            DtsConfig.get().addDtsQueyeSplitKey(splitKey);
            initDtsQueueDefs(splitKey);
        }
        return hasInit;
    }

    public static Set<String> getDtsAppids() {
        return dtsAppids;
    }

    public static Set<String> getAppidDtsQueueNames(String appid) {
        // The appid must already have a set, because Collections.unmodifiableSet rejects null; the
        // returned view reflects later changes to that set.
        return Collections.unmodifiableSet(appidDtsQueueNames.get(appid));
    }

    /**
     * This is a read-only view of the live global set, so later registrations show through it.
     */
    public static Set<String> getDtsQueueNames() {
        return Collections.unmodifiableSet(dtsQueueNames);
    }

    /**
     * 获取当前分割键对应的队列名称
     */
    public static Set<String> getCurrentDtsQueueNames() {
        // Names are computed from the configured split keys without registering anything; when
        // splitting is off the result is empty.
        Set<String> queueNames = new HashSet<>();
        if (DtsUtils.isDtsQueueSplit()) {
            Set<String> splitKeys = DtsConfig.get().getDtsQueueSplitKeys();
            for(String splitKey : splitKeys) {
                List<QueueDef> queueDefs = getQueueDefs(splitKey);
                for (QueueDef qdef : queueDefs) {
                    queueNames.add(qdef.getName());
                }
            }
        }
        return Collections.unmodifiableSet(queueNames);
    }


    /**
     * 根据业务类型和实体编码获取所有队列的名称，并注册队列定义
     */
    public static Set<String> getDtsQueueNames(String businessType, String entityNumber) {
        // Unlike initDtsQueueDefs, this registers the five definitions with QueueManager on every
        // call and records them in neither hasInitMap nor the name sets; the capacity of 3 is only
        // a sizing hint.
        Set<String> queueNames = new HashSet<>(3);
        String splitKey = DtsConfig.get().getDtsQueueSplitKey(businessType, entityNumber);
        List<QueueDef> queueDefs = getQueueDefs(splitKey);
        for (QueueDef qdef : queueDefs) {
            QueueManager.add("dts", qdef);
            String queueName = qdef.getName();
            queueNames.add(queueName);
        }
        return queueNames;
    }


    /**
     * 获取指定splitName队列的队列定义
     *
     * @param splitName 队列分组名称
     */
    private static List<QueueDef> getQueueDefs(String splitName) {
        List<QueueDef> queueDefs = new ArrayList<>();

        // There are five queues per split key, each named by appending the key. For example, key
        // "_a" gives kd.bos.service.dts.sync_data_queue_a. Only the config-init queue runs two
        // consumers.
        queueDefs.add(getQueueDef("kd.bos.service.dts.sync_data_queue" + splitName, SyncDataConsumer.class.getName(), 1));
        queueDefs.add(getQueueDef("kd.bos.service.dts.sync_data_waitinitqueue" + splitName, SyncDataConsumer.class.getName(), 1));
        queueDefs.add(getQueueDef("kd.bos.service.dts.init_config_queue" + splitName, DtsConfigureConsumer.class.getName(), 2));
        queueDefs.add(getQueueDef("kd.bos.service.dts.sync_data_retry_queue" + splitName, RetryConsumer.class.getName(), 1));
        queueDefs.add(getQueueDef("kd.bos.service.dts.async_initialize_import_queue" + splitName, AsyncInitializeImportConsumer.class.getName(), 1));

        return queueDefs;
    }

    /**
     * 队列定义
     */
    private static QueueDef getQueueDef(String queueName, String className, int concurrency) {
        QueueDef queue = new QueueDef();

        // In business-run mode the owning appid is derived from the queue name; otherwise every
        // queue belongs to DtsService.DTS_RUNNING_APPID.
        if (DtsUtils.dtsBizRunEnable()) {
            String appid = DtsUtils.getAppidBuQueueName(queueName);
            queue.setAppid(appid);
        } else {
            queue.setAppid(DtsService.DTS_RUNNING_APPID);
        }
        queue.setLazyInit(true);
        queue.setName(queueName);

        // Each queue gets exactly one consumer definition, with manual acknowledgement and the
        // given concurrency.
        List<ConsumerDef> consumerDefs = new ArrayList<>();
        ConsumerDef consumerDef = new ConsumerDef();
        consumerDef.setAutoAck(false);
        consumerDef.setConcurrency(concurrency);
        consumerDef.setClassName(className);
        consumerDefs.add(consumerDef);
        queue.setConsumers(consumerDefs);
        queue.setDuration(true);
        return queue;
    }

    public static void start(Consumer consumer) {
        // null: no lazy consumer is held for the queue (the in-process fakemq starts its consumers at once)
        if (consumer == null) {
            return;
        }
        // A Rabbit consumer's channel is replaced from ChannelFactory when it is missing or
        // closed, or when its connection is closed, so a consumer whose connection dropped can be
        // started again.
        if (consumer instanceof RabbitConsumer) {
            RabbitConsumer rabbitConsumer = (RabbitConsumer) consumer;
            if (rabbitConsumer.getChannel() == null || !rabbitConsumer.getChannel().isOpen() || !rabbitConsumer.getChannel().getConnection().isOpen()){
                rabbitConsumer.setChannel(ChannelFactory.getChannel("dts"));
            }
        }
        consumer.start();
    }

    public static void stop(Consumer consumer) {
        if (consumer == null) {
            return;
        }
        consumer.$$stop();
    }

    /**
     * The per-appid set is updated only in business-run mode, while the global set is always
     * updated; the final addAll refers to the static field, because the local set is out of scope
     * there.
     */
    public static void addQueueNamesForAccountEnable(String appid, Set<String> queueNames) {
        if (DtsUtils.dtsBizRunEnable()) {
            Set<String> dtsQueueNames = appidDtsQueueNames.get(appid);
            if (dtsQueueNames == null) {
                dtsQueueNames = new HashSet<>(2);
                dtsAppids.add(appid);
                appidDtsQueueNames.put(appid, dtsQueueNames);
            }
            dtsQueueNames.addAll(queueNames);
        }
        dtsQueueNames.addAll(queueNames);
    }

    /**
     * When the appid's set empties, the appid leaves dtsAppids, but its empty set stays in
     * appidDtsQueueNames; in business-run mode the appid must already have a set here.
     */
    public static void removeQueueNamesForAccountDisenable(String appid, Set<String> queueNames) {
        if (DtsUtils.dtsBizRunEnable()) {
            Set<String> dtsQueueNames = appidDtsQueueNames.get(appid);
            dtsQueueNames.removeAll(queueNames);
            if (dtsQueueNames.isEmpty()) {
                dtsAppids.remove(appid);
            }
        }
        dtsQueueNames.removeAll(queueNames);
    }
}
