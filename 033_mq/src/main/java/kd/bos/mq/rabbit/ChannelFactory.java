package kd.bos.mq.rabbit;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * RabbitMQ 通道: 区段的服务配置取 mq.server.&lt;region&gt;, 没有时取 mq.server(properties 文本: host, port, user,
 * password, vhost); 每个配置一条连接, 每次取一个新通道。
 */
public class ChannelFactory {

	private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

	private ChannelFactory() {
	}

	public static Channel getChannel(String region) {
		String serverKey = System.getProperty("mq.server." + region) != null ? "mq.server." + region : "mq.server";
		try {
			Connection connection = connections.get(serverKey);
			if (connection == null || !connection.isOpen()) {
				synchronized (ChannelFactory.class) {
					connection = connections.get(serverKey);
					if (connection == null || !connection.isOpen()) {
						connection = newConnection(serverKey);
						connections.put(serverKey, connection);
					}
				}
			}
			return connection.createChannel();
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "can't get channel for " + region + ": " + e.getMessage());
		}
	}

	private static Connection newConnection(String serverKey) throws Exception {
		String server = Objects.requireNonNull(System.getProperty(serverKey), "mq server not config for " + serverKey);
		Properties prop = new Properties();
		try (StringReader reader = new StringReader(server)) {
			prop.load(reader);
		} catch (IOException e) {
			throw new IllegalArgumentException(serverKey, e);
		}
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(Objects.requireNonNull(prop.getProperty("host"), "rabbitmq host can't be empty."));
		factory.setPort(Integer.parseInt(prop.getProperty("port", "5672").trim()));
		if (prop.getProperty("user") != null) {
			factory.setUsername(prop.getProperty("user"));
			factory.setPassword(Encrypters.decode(prop.getProperty("password")));
		}
		if (prop.getProperty("vhost") != null) {
			factory.setVirtualHost(prop.getProperty("vhost"));
		}
		return factory.newConnection();
	}
}
