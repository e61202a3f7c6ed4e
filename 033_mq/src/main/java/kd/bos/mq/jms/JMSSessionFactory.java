/*
 * getJmsInfoByRegion reads and parses the region's settings on every call, with no cache.
 * createConnection turns a JMSInfo into an open connection. Settings come first and a connection
 * is made from them; each connection belongs to its caller.
 */
package kd.bos.mq.jms;

import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * JMS settings of a region (mq.server.&lt;region&gt;, else mq.server; properties text: type, url,
 * user, password) and connections to that broker. Connections are opened on the ActiveMQ client,
 * the one JMS provider served here; other types are refused.
 */
public class JMSSessionFactory {

	private JMSSessionFactory() {
	}

	public static JMSInfo getJmsInfoByRegion(String region) {
		// The region-specific key wins only if its property exists. Region "broadcast" reads
		// mq.server.broadcast when set, else mq.server.
		String serverKey = System.getProperty("mq.server." + region) != null ? "mq.server." + region : "mq.server";
		try {
			Properties prop = new Properties();
			// A missing property gives a NullPointerException whose message names the key. That
			// exception and parse errors both become KDException with mqServerConfiguration.
			prop.load(new StringReader(Objects.requireNonNull(System.getProperty(serverKey), "mq server not config for " + serverKey)));
			JMSInfo info = new JMSInfo();
			info.setType(prop.getProperty("type"));
			info.setBrokerUrl(Objects.requireNonNull(prop.getProperty("url"), "jms url can't be empty."));
			info.setUser(prop.getProperty("user"));
			// The stored password is run through Encrypters.decode before use.
			if (prop.getProperty("password") != null) {
				info.setPassword(Encrypters.decode(prop.getProperty("password")));
			}
			return info;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.mqServerConfiguration, e.getMessage());
		}
	}

	/**
	 * A new, started connection to the broker of jmsInfo; the caller closes it.
	 */
	public static Connection createConnection(JMSInfo jmsInfo) throws JMSException {
		// The check ignores case, and a null type is refused as well.
		if (!"activemq".equalsIgnoreCase(jmsInfo.getType())) {
			throw new KDException(BosErrorCode.mqServerConfiguration, "jms type not supported: " + jmsInfo.getType());
		}
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(jmsInfo.getUser(), jmsInfo.getPassword(), jmsInfo.getBrokerUrl());
		Connection connection = factory.createConnection();
		// Messages are delivered to consumers only on a started connection, so the connection is
		// returned already started.
		connection.start();
		return connection;
	}
}
