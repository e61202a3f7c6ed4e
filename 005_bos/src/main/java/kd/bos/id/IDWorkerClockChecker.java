/*
 * Runs a callback on a daemon, max-priority thread every updateClockInterval ms until stop is
 * called. Because it sleeps before each call, the first check comes one interval after start.
 */
package kd.bos.id;

import kd.bos.util.DisCardUtil;

/**
 * 时钟检测线程
 */
class IDWorkerClockChecker {

	private volatile boolean stopped = false;

	private ClockCheckCallBack checkCB;

	@FunctionalInterface
	interface ClockCheckCallBack {
		void call();
	}

	public IDWorkerClockChecker(int workderId, ClockCheckCallBack checkCB) {
		this.checkCB = checkCB;
	}

	public IDWorkerClockChecker start(int workerId, long updateClockInterval) {
		Thread th = new Thread() {
			@Override
			public void run() {
				// stop only sets a flag, so the thread exits after its current sleep and callback.
				while (!stopped && !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(updateClockInterval);
						checkCB.call();
					} catch (InterruptedException e) {
						DisCardUtil.discard();
					}
				}
			}
		};
		th.setName("ID-ClockCheck-Worker-" + workerId);
		th.setDaemon(true);
		th.setPriority(Thread.MAX_PRIORITY);
		th.start();
		return this;
	}

	public void stop() {
		stopped = true;
	}

}
