/*
 * start registers broadcast receiving before restoring partition metadata. It marks the service
 * started even when the broadcast registration failed. stop only touches entries that are Consumer
 * instances and still started.
 */
package kd.bos.mq.init;

import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.QueueMetaManager;

/**
 * MQ 生命周期服务: 启动时本节点开始接收集群广播, 并(非轻量部署时)恢复分区队列元数据;
 * 停止时停下 QueueManager 里建立的消费者。队列与其消费者在各自模块 QueueManager.add 时建立。
 */
public class MQService implements Service {

	private static final Log log = LogFactory.getLog(MQService.class);

	/**
	 * volatile so isStarted on another thread sees the flag written by start or stop.
	 */
	private volatile boolean started;

	@Override
	public String getName() {
		return "MQService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		try {
			BroadcastService.registerBroadcastConsumer();
		} catch (Exception e) {
			// A failure is only logged as a warning, and the service still counts as started.
			log.warn("broadcast consumer not registered: " + e.getMessage(), e);
		}
		if (!Instance.isLightWeightDeploy()) {
			QueueMetaManager.startQueueMetaManage();
		}
		started = true;
	}

	@Override
	public void stop() {
		// Entries are read as Object, so map values of other types are passed over.
		for (Object consumer : QueueManager.getConsumers().values()) {
			if (consumer instanceof Consumer && ((Consumer) consumer).isStarted()) {
				((Consumer) consumer).$$stop();
			}
		}
		started = false;
	}
}
