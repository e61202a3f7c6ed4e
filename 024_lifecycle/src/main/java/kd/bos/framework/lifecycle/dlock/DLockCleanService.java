package kd.bos.framework.lifecycle.dlock;

import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 启动时强制释放已下线实例遗留的分布式锁（锁描述中记录了持有实例）
 */
public class DLockCleanService implements Service {

	private static Log log = LogFactory.getLog(DLockCleanService.class);

	private boolean started;

	@Override
	public String getName() {
		return "DLockCleanService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		try {
			for (Map.Entry<String, DLockInfo> entry : DLock.getAllLockInfo().entrySet()) {
				String instance = entry.getValue().getInstance();
				try {
					if (!instance.isEmpty() && !DLock.isInstanceAlive(instance)) {
						log.info("force unlock " + entry.getKey() + " of offline instance " + instance);
						DLock.forceUnlock(entry.getKey());
					}
				} catch (Exception e) {
					log.warn("check dlock " + entry.getKey() + " error: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			log.error("DLockCleanService error", e);
		} finally {
			started = true;
		}
	}

	@Override
	public void stop() {
		started = false;
	}
}
