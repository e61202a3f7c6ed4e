/*
 * Mutable holder filled through its setters by RedisInfoParser and then read by pool builders. It
 * copies nothing, so the Set and Properties passed in are the same objects the getters return.
 */
package kd.bos.redis.pool.builder.bean;

import java.util.Properties;
import java.util.Set;

/**
 * A parsed Redis URL: its servers in URL order, the password, and the settings after '?'
 * (null when there are none).
 */
public class RedisInfo {

	/**
	 * Never empty once the parser has filled it, because the parser throws when it finds no
	 * server.
	 */
	private Set<HostAndPort> hostAndPorts;
	private String password;
	private Properties properties;

	public Set<HostAndPort> getHostAndPorts() {
		return hostAndPorts;
	}

	public void setHostAndPorts(Set<HostAndPort> hostAndPorts) {
		this.hostAndPorts = hostAndPorts;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
