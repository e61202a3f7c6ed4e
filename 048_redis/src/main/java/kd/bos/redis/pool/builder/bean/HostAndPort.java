/*
 * Immutable host and port pair with value equality, so a set of them drops repeated servers.
 * toString rebuilds the host:port text that the parser read.
 */
package kd.bos.redis.pool.builder.bean;

import java.util.Objects;

/**
 * One server of a Redis URL.
 */
public class HostAndPort {

	private final String host;
	private final int port;

	public HostAndPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HostAndPort)) {
			return false;
		}
		HostAndPort other = (HostAndPort) o;
		// Hosts compare case-sensitively, so "Redis1" and "redis1" count as two servers.
		return port == other.port && host.equals(other.host);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port);
	}

	/**
	 * host:port, the form the sentinel pool reads.
	 */
	@Override
	public String toString() {
		return host + ":" + port;
	}
}
