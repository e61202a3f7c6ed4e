/*
 * On a node that runs the coordinator, registers the coordinator RPC service and the MQ consumers
 * for branch messages during startup. Each of the two steps has its own catch, so a failure in one
 * is logged, the other still runs, and the node starts either way. Nodes that are not coordinators
 * return right after the base start.
 */
package kd.bos.kdtx.server.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.framework.lifecycle.IdleService;
import kd.bos.kdtx.common.config.MServiceRegisterConfig;
import kd.bos.kdtx.common.mq.PublishManager;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.common.util.AppUtils;
import kd.bos.kdtx.server.mq.BranchConsumer;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.service.register.ServiceRegister;

/**
 * 分布式事务协调者(TC)注册: on a TC node, the coordinator's RPC service (DtxTxDispatchService)
 * and the branch consumer (BranchConsumer) of the reliable-MQ queues of region kdtx.
 */
public class TCRegisterService extends IdleService {

    public static final String REGION = "kdtx";

    @Override
    public void start() {
        // Runs before the TC check, so the base start happens on every node.
        super.start();
        if (!AppUtils.isTCCServer()) {
            return;
        }
        try {
            // The service key is the interface's simple name plus .service, and the config maps
            // the interface name to TxDispatchServiceImpl.
            ServiceRegister.registerService(DtxTxDispatchService.class.getSimpleName() + ".service",
                    MServiceRegisterConfig.getMServiceServiceConfig(DtxTxDispatchService.class.getName(), TxDispatchServiceImpl.class.getName()).toString());
        } catch (Exception | Error e) {
            // as MServiceDefineService: a failed registration is logged, the node starts
            ExceptionLogger.error(TCRegisterService.class, "KdtxMonitorLog register DtxTxDispatchService error", e);
        }
        try {
            registerBranchConsumers();
        } catch (Exception e) {
            ExceptionLogger.error(TCRegisterService.class, "KdtxMonitorLog register branch consumer error", e);
        }
    }

    /**
     * The default queue and one per load-balanced scene (PublishManager's queue names).
     */
    public static void registerBranchConsumers() {
        // The default queue comes first, then one queue per load-balanced scene. Two scenes give
        // three queues.
        List<String> queues = new ArrayList<>();
        queues.add("kdtxDefaultQueue");
        for (String scene : PublishManager.getloadBalanceScenes()) {
            queues.add(PublishManager.getBalanceQueueName(scene));
        }
        for (String name : queues) {
            // Each queue gets its own list holding a single BranchConsumer. The concurrency is
            // read from configuration once per queue.
            ConsumerDef consumer = new ConsumerDef();
            consumer.setClassName(BranchConsumer.class.getName());
            consumer.setConcurrency(kd.bos.kdtx.common.config.DtxConfig.getBranchConsumerConcurrency());
            List<ConsumerDef> consumers = new ArrayList<>();
            consumers.add(consumer);
            QueueDef def = new QueueDef();
            def.setName(name);
            def.setConsumers(consumers);
            // Every queue is added under region kdtx.
            QueueManager.add(REGION, def);
        }
    }
}
