/*
 * The key under which HandshakeServiceFactory stores a handshake client.
 */
package kd.bos.mservice.rpc.handshake;

/**
 * The HTTP clients that Feign calls go out on, each with its own handshake client.
 */
public enum ClientTypeEnum {
	APACHE_HTTP
}
