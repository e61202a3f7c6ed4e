/*
 * Wraps one nacos-client ConfigService, created for a server address, and forwards each operation
 * to it. Reads use a fixed three-second timeout, and publishing turns ConfigType into its type
 * string. shutDown releases the client.
 */
package kd.bos.nacos;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

/**
 * Nacos 配置操作, 交给 nacos-client 的配置服务完成
 */
public class NacosConfigServiceImpl implements NacosConfigService {

	/**
	 * Milliseconds that the reads wait for the server. Publishing and removal use the client's own
	 * timing.
	 */
	private static final long TIMEOUT_MS = 3000;

	private final ConfigService client;

	public NacosConfigServiceImpl(String serverAddr) throws NacosException {
		// Throws NacosException when no client can be created for the address.
		this.client = NacosFactory.createConfigService(serverAddr);
	}

	@Override
	public String getConfig(String dataId, String group) throws NacosException {
		return client.getConfig(dataId, group, TIMEOUT_MS);
	}

	@Override
	public String getConfigAndSignListener(String dataId, String group, Listener listener) throws NacosException {
		// Reads the content and subscribes the listener in one call, so a change between the read
		// and the subscription is not lost.
		return client.getConfigAndSignListener(dataId, group, TIMEOUT_MS, listener);
	}

	@Override
	public boolean publishConfig(String dataId, String group, String content, ConfigType type) throws NacosException {
		// getType gives the type name that Nacos stores with the content, for example properties.
		return client.publishConfig(dataId, group, content, type.getType());
	}

	@Override
	public boolean publishConfigCas(String dataId, String group, String content, String casMd5, ConfigType type)
			throws NacosException {
		// casMd5 is the MD5 of the content the caller last read. The publish fails when the stored
		// content has changed since then.
		return client.publishConfigCas(dataId, group, content, casMd5, type.getType());
	}

	@Override
	public void addListener(String dataId, String group, Listener listener) throws NacosException {
		client.addListener(dataId, group, listener);
	}

	@Override
	public boolean removeConfig(String dataId, String group) throws NacosException {
		return client.removeConfig(dataId, group);
	}

	@Override
	public void removeListener(String dataId, String group, Listener listener) {
		client.removeListener(dataId, group, listener);
	}

	@Override
	public String getServerStatus() {
		return client.getServerStatus();
	}

	@Override
	public void shutDown() throws NacosException {
		client.shutDown();
	}
}
