/*
 * A JVM-wide static registry from client type to handshake client: create stores, get reads.
 */
package kd.bos.mservice.rpc.handshake;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.rpc.handshake.client.impl.ApacheHttpHandshakeClient;

/**
 * Holds the handshake client of each HTTP client type; the load-balanced Feign client asks it
 * before it sends a call to the node it picked.
 */
public class HandshakeServiceFactory {

	/**
	 * ConcurrentHashMap so create and get may run on different threads. A second create for a type
	 * replaces the first, and a null client throws NullPointerException.
	 */
	private static final Map<ClientTypeEnum, ApacheHttpHandshakeClient> clients = new ConcurrentHashMap<>();

	public static void create(ClientTypeEnum type, ApacheHttpHandshakeClient client) {
		clients.put(type, client);
	}

	/**
	 * The handshake client of the type, or null when none was created.
	 */
	public static ApacheHttpHandshakeClient get(ClientTypeEnum type) {
		return clients.get(type);
	}
}
