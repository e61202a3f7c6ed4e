/*
 * The settings holder that getJmsInfoByRegion fills. Only brokerUrl is required there; type and
 * user may stay null.
 */
package kd.bos.mq.jms;

/**
 * JMS server settings of one server key: the provider type (activemq, artemis, ibmmq), the broker
 * URL and the sign-in.
 */
public class JMSInfo {

	private String type;
	private String brokerUrl;
	private String user;
	/**
	 * Holds the decoded password, which createConnection passes to the ActiveMQ factory and which
	 * stays null when none is configured.
	 */
	private String password;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBrokerUrl() {
		return brokerUrl;
	}

	public void setBrokerUrl(String brokerUrl) {
		this.brokerUrl = brokerUrl;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
