/*
 * Caches one RabbitMQ Connection per server key in a concurrent map. getConnection returns the
 * cached connection while it is open; otherwise, under a class-wide lock, it builds a new one from
 * the properties text in the system property named by the key. Any failure to build a connection
 * becomes a KDException with the rabbitmq error code.
 */
package kd.bos.rabbitmq;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * RabbitMQ connections, one per server key (the system property holding properties text: host,
 * port, user, password, vhost), opened on first use and again once closed.
 */
public class RabbitmqFactory {

	private static final Map<String, Connection> poolMap = new ConcurrentHashMap<>();

	private RabbitmqFactory() {
	}

	public static Connection getConnection(String serverKey) {
		Connection connection = poolMap.get(serverKey);
		// The first check takes no lock, so an open cached connection costs nothing. The check is
		// repeated inside the lock because another thread may have replaced the connection in the
		// meantime.
		if (connection == null || !connection.isOpen()) {
			synchronized (RabbitmqFactory.class) {
				connection = poolMap.get(serverKey);
				if (connection == null || !connection.isOpen()) {
					try {
						connection = newConnection(serverKey);
					} catch (Exception e) {
						throw new KDException(e, BosErrorCode.rabbitmqException, "can't connect to " + serverKey + ": " + e.getMessage());
					}
					// A closed connection already in the map is overwritten here, not closed.
					poolMap.put(serverKey, connection);
				}
			}
		}
		return connection;
	}

	private static Connection newConnection(String serverKey) throws Exception {
		// A missing property throws NullPointerException, which getConnection wraps in the
		// KDException.
		String server = Objects.requireNonNull(System.getProperty(serverKey), "mq server not config for " + serverKey);
		Properties prop = new Properties();
		try (StringReader reader = new StringReader(server)) {
			prop.load(reader);
		} catch (IOException e) {
			throw new IllegalArgumentException(serverKey, e);
		}
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(Objects.requireNonNull(prop.getProperty("host"), "rabbitmq host can't be empty."));
		// The port defaults to 5672 and surrounding spaces are trimmed, so "port= 5673 " gives
		// 5673; a non-numeric value throws NumberFormatException.
		factory.setPort(Integer.parseInt(prop.getProperty("port", "5672").trim()));
		// The password is set only when a user is given, and goes through Encrypters.decode first;
		// a user without a password passes null to decode.
		if (prop.getProperty("user") != null) {
			factory.setUsername(prop.getProperty("user"));
			factory.setPassword(Encrypters.decode(prop.getProperty("password")));
		}
		// Without a vhost, the client library's default virtual host applies.
		if (prop.getProperty("vhost") != null) {
			factory.setVirtualHost(prop.getProperty("vhost"));
		}
		return factory.newConnection();
	}
}
