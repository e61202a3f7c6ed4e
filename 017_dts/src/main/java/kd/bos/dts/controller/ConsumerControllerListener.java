/*
 * Reacts to leader election for one appid. On gaining master it starts the "dts" queue consumers
 * once and registers master-side listeners for account power and config changes; on losing master
 * it stops those consumers and removes the listeners. DtsUtils.dtsBizRunEnable() picks the queue
 * set: only the appid's own queue names when it returns true, otherwise every DTS queue name. The
 * started flag stops repeated master notices from starting consumers twice. Listener registration
 * and removal run on every notice, whatever the flag holds.
 */
package kd.bos.dts.controller;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.config.change.DtsConfigChangeNotifier;
import kd.bos.dts.service.DtsAccountPowerMasterListenerImpl;
import kd.bos.dts.service.DtsConfigChangeMasterListenerImpl;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.elect.ElectorListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPower;

/**
 * 消费者主从监听器实现
 * 
 *
 */
public class ConsumerControllerListener implements ElectorListener {

	private static final Log log = LogFactory.getLog(ConsumerControllerListener.class);

	/**
	 * One flag per listener (per appid); compareAndSet makes each start or stop happen once per
	 * change of state.
	 */
	private final AtomicBoolean isStarted = new AtomicBoolean(false);

	/**
	 * The appid picks the queue set and is passed to each master listener created in notifyMaster.
	 */
	private String appid;
	
	public ConsumerControllerListener(String appid) {
		super();
		this.appid = appid;
	}

	@Override
	public void notifyMaster() {

		// Only the false-to-true change starts consumers; a second notifyMaster with no
		// notifyLostMaster in between falls through to the info log.
		if (isStarted.compareAndSet(false, true)) {
			if(DtsUtils.dtsBizRunEnable()){
				Set<String> queueNames = DtsMQueueDefManager.getAppidDtsQueueNames(appid);
				for (String queueName : queueNames) {
					Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
					DtsMQueueDefManager.start(conumer);
				}
			}else {
				Set<String> queueNames = DtsMQueueDefManager.getDtsQueueNames();
				for (String queueName : queueNames) {
					Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
					DtsMQueueDefManager.start(conumer);
				}
			}
		} else {
			log.info("dts all consumer is started");
		}
		// 注册master监听器
		DtsAccountPower.registerListener(new DtsAccountPowerMasterListenerImpl(appid));
		// Registration sits outside the flag check, so each notifyMaster call creates and
		// registers new listener instances, even when the consumers were already started.
		DtsConfigChangeNotifier.registerListener(new DtsConfigChangeMasterListenerImpl(appid));
	}

	@Override
	public void notifyLostMaster() {

		// Mirrors notifyMaster: only a true-to-false change stops consumers, with the same queue
		// selection rule, so the stopped set matches the started set as long as dtsBizRunEnable()
		// returns the same value both times.
		if (isStarted.compareAndSet(true, false)) {
			if(DtsUtils.dtsBizRunEnable()){
				Set<String> queueNames = DtsMQueueDefManager.getAppidDtsQueueNames(appid);
				for (String queueName : queueNames) {
					Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
					DtsMQueueDefManager.stop(conumer);
				}
			}else {
				Set<String> queueNames = DtsMQueueDefManager.getDtsQueueNames();
				for (String queueName : queueNames) {
					Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
					DtsMQueueDefManager.stop(conumer);
				}
			}
		} else {
			log.warn("dts all consumer didn't start or all consumer has stopped");
		}

		// 取消注册master监听器
		DtsAccountPower.removeListener(DtsAccountPowerMasterListenerImpl.class.getName());
		// Removal passes the listener class names, not the instances created in notifyMaster, and
		// runs even when the flag shows the consumers were not started.
		DtsConfigChangeNotifier.removeListener(DtsConfigChangeMasterListenerImpl.class.getName());
	}

}
