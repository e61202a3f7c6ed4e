/*
 * Serves one config app's properties from Nacos. The first read fetches the content stored under
 * dataId configAppName and group cluster name, parses it as properties and subscribes to changes.
 * Later reads use the cached Properties until setConfigAppName clears them. Nacos clients are
 * shared per server address. On a push the new set replaces the cache, and each new or changed key
 * is passed to the listeners.
 */
package kd.bos.nacos;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import kd.bos.config.client.ConfigService;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;

/**
 * 以 Nacos 为配置中心的配置服务 (configServer.types=springbootnacos, 未设置时的缺省), 地址取 configUrl.nacos.
 * 每个应用的配置是 Nacos 中 dataId 为应用名、group 为集群名的 properties 内容; 公共配置的应用名为 common, 变量在应用 var 下
 */
public class SpringbootNacosConfigService implements ConfigService {

	public static final String URL_KEY = "configUrl.nacos";

	/**
	 * One client per configUrl.nacos value, shared by all instances.
	 */
	private static final Map<String, NacosConfigService> clients = new ConcurrentHashMap<>();

	/**
	 * Copy-on-write, so a listener can be added while a Nacos push is iterating over the list.
	 */
	private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();
	private String configAppName;
	/**
	 * volatile because Nacos pushes replace it on the client's thread while readers use it.
	 */
	private volatile Properties properties;

	@Override
	public String spiName() {
		return "springbootnacos";
	}

	@Override
	public void setConfigAppName(String configAppName) {
		this.configAppName = configAppName;
		// Clearing the cache makes the next read fetch the new app's content.
		this.properties = null;
	}

	@Override
	public String getConfigAppName() {
		return configAppName;
	}

	private synchronized Properties properties() {
		if (properties == null) {
			String url = System.getProperty(URL_KEY);
			try {
				NacosConfigService client = clients.get(url);
				if (client == null) {
					client = new NacosConfigServiceImpl(url);
					clients.put(url, client);
				}
				// Captures the app name at subscription. Once setConfigAppName changes it, pushes
				// for the old app are ignored.
				final String appName = configAppName;
				properties = parse(client.getConfigAndSignListener(configAppName, Instance.getClusterName(),
						new Listener() {
							@Override
							public Executor getExecutor() {
								// With no executor, nacos-client runs the callback on its own
								// thread.
								return null;
							}

							@Override
							public void receiveConfigInfo(String configInfo) {
								if (Objects.equals(appName, configAppName)) {
									changed(parse(configInfo));
								}
							}
						}));
			} catch (NacosException e) {
				// properties stays null on failure, so the next call tries again.
				throw new IllegalStateException("Can't read configuration " + configAppName + " from " + url, e);
			}
		}
		return properties;
	}

	private void changed(Properties now) {
		// Only new or changed keys are reported. For example, common.only going from common to
		// changed gives one onChange call, and a removed key gives none.
		Properties before = properties;
		properties = now;
		for (String key : now.stringPropertyNames()) {
			String value = now.getProperty(key);
			if (before == null || !Objects.equals(value, before.getProperty(key))) {
				for (ConfigurationChangeListener listener : listeners) {
					listener.onChange(key, value);
				}
			}
		}
	}

	private static Properties parse(String content) {
		Properties p = new Properties();
		// Null content, meaning no such dataId, gives empty properties instead of an error.
		if (content != null) {
			try {
				p.load(new StringReader(content));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return p;
	}

	@Override
	public Iterator<String> keys() {
		return properties().stringPropertyNames().iterator();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return properties().getProperty(key, defaultValue);
	}

	@Override
	public String[] needProperties() {
		return new String[] { URL_KEY };
	}

	/**
	 * 本实例的应用 (configAppName) 在前, 公共配置在后
	 */
	@Override
	public String[] getConfigAppNames() {
		return ConfigUtils.getConfigAppNames();
	}

	@Override
	public String getVarConfigName() {
		return "var";
	}

	@Override
	public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
		listeners.add(listener);
		// Reading right after adding subscribes to Nacos, so changes reach the listener even if no
		// value has been read yet.
		properties();
	}
}
