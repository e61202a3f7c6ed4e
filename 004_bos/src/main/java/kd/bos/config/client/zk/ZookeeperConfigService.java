/*
 * Config service backed by one ZooKeeper configuration for the current app, built lazily on first
 * use from the URL system property, the cluster name and configAppName. Setting the app name
 * discards the built configuration, so the next call rebuilds it for the new app.
 */
package kd.bos.config.client.zk;

import java.util.Iterator;

import kd.bos.config.client.ConfigService;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;

/**
 * 以 ZooKeeper 为配置中心的配置服务 (configServer.types=zookeeper), 地址取 configServer.zookeeper.url.
 * 每个应用的配置在 {@link ConfigUtils#getPropertyPath} 下, 变量在应用 var 下
 */
public class ZookeeperConfigService implements ConfigService {

	public static final String URL_KEY = "configServer.zookeeper.url";

	private String configAppName;
	private ZookeeperConfiguration configuration;

	@Override
	public String spiName() {
		return "zookeeper";
	}

	@Override
	public void setConfigAppName(String configAppName) {
		this.configAppName = configAppName;
		// Listeners added before this stay on the discarded configuration; the rebuilt one starts
		// without them.
		this.configuration = null;
	}

	@Override
	public String getConfigAppName() {
		return configAppName;
	}

	/**
	 * Synchronized so that concurrent first callers build only one cache; the URL is read at build
	 * time.
	 */
	private synchronized ZookeeperConfiguration configuration() {
		if (configuration == null) {
			String url = System.getProperty(URL_KEY);
			configuration = new ZookeeperConfiguration(url,
					ConfigUtils.getPropertyPath(url, Instance.getClusterName(), configAppName));
		}
		return configuration;
	}

	@Override
	public Iterator<String> keys() {
		return configuration().keys();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return configuration().getProperty(key, defaultValue);
	}

	@Override
	public String[] needProperties() {
		// Names the single system property this service needs before it can be used.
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
		configuration().addConfigurationChangeListener(listener);
	}
}
