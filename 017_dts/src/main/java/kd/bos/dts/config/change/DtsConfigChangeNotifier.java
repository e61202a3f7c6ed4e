/*
 * Spreads DTS configuration changes through a watched configuration value.
 * fireDtsConfigChangeNotify builds a fresh key from the current request context and passes it,
 * with a lock path, to the inherited fireLimit. The static observer on the same configuration key
 * turns each new value back into a DtsConfigChangeInfo and hands it to the registered listeners.
 */
package kd.bos.dts.config.change;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class DtsConfigChangeNotifier extends ZKWatchValueNotifier {

	private static final Log logger = LogFactory.getLog(DtsConfigChangeNotifier.class);
	private static final String DTS_CONFIG_CHANGE_WATCHER = "dts.config.change.watcher";
	private static final String FIRE_DTS_CHANGE_NOTIFY_LOCK_KEY = "/dts/fire_change_notify";
	/**
	 * Keyed by listener class name, so a second instance of a class that is already registered is
	 * ignored, and removeListener takes that class name.
	 */
	private static final Map<String, DtsConfigChangeListener> listeners;
	static {
		listeners = new ConcurrentHashMap<String, DtsConfigChangeListener>(1);

		ConfigurationUtil.observeChange(DTS_CONFIG_CHANGE_WATCHER, (key, newValue) -> {
			try {
				DtsConfigChangeInfo changeInfo = DtsConfigChangeListener.fromKey((String) newValue);
				notifyConfigChange(changeInfo);
			} catch (Throwable e) {
				throw ExceptionUtil.wrap(e);
			}
		});
	}

	public static void registerListener(DtsConfigChangeListener listener) {
		String key = listener.getClass().getName();
		listeners.putIfAbsent(key, listener);
	}

	public static void removeListener(String key) {
		listeners.remove(key);
	}

	private static void notifyConfigChange(DtsConfigChangeInfo changeInfo) {
		logger.info("notifyConfigChange changeInfo:" + changeInfo.toString());
		// A listener that throws ends the loop, so later listeners miss this change, and the
		// observer rethrows the exception wrapped.
		listeners.forEach((key, listener) -> {
			listener.onConfigChange(changeInfo);
		});
	}

	public static void fireDtsConfigChangeNotify(String businessType, String entityName, String appid) {
		String value = DtsConfigChangeListener.currentKey(businessType, entityName, appid);
		log.info("fireDtsConfigChangeNotify " + value);
		fireLimit(FIRE_DTS_CHANGE_NOTIFY_LOCK_KEY, DTS_CONFIG_CHANGE_WATCHER, value);
	}

}
