/*
 * Reads RabbitMQ connection settings from the mq.server system property, parsed as Java properties
 * text made of key=value lines. Typed getters expose the values, with defaults for the web port
 * and the two SSL flags.
 */
package kd.bos.eye.api.mq.rabbit;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class ConfigPicker {
	private Properties prop = new Properties();
	public ConfigPicker() {
		// The property is read once, when the instance is created, so later changes need a new
		// ConfigPicker.
		String serverInfo = System.getProperty("mq.server");
		StringReader reader = new StringReader(serverInfo);
		try {
			prop.load(reader);
		} catch (IOException e) {
			reader.close();
		}
	}

	public String getHost() {
		return prop.getProperty("host");
	}

	public int getPort() {
		// Throws NumberFormatException when port is missing or not numeric.
		return Integer.parseInt(prop.getProperty("port"));
	}

	public String getUser() {
		return prop.getProperty("user");
	}

	public String getPassword() {
		return prop.getProperty("password");
	}

	public String getWebPort() {
		// The web port is returned as text, and an absent webport falls back to the default port.
		String port = prop.getProperty("webport");
		if (port == null) {
			port = "15672";
		}
		return port;
	}

	public boolean isWebSSLenable() {
		// Only the text "true", in any letter case, enables the flag; an absent or any other value
		// gives false.
		String enable = prop.getProperty("web.ssl.enable", "false");
		return Boolean.parseBoolean(enable);
	}

	public boolean isWebCertificateEnable() {
		String certificate = prop.getProperty("web.certificate.enable", "false");
		return Boolean.parseBoolean(certificate);
	}

	public String getClientPath() {
		return prop.getProperty("ssl.certificate.clientPath");
	}

	public String getTrustPath() {
		return prop.getProperty("ssl.certificate.trustPath");
	}

	public String getSSLClientPassword() {
		return prop.getProperty("ssl.certificate.keyPassword");
	}

	public String getSSLTrustStorePassword() {
		return prop.getProperty("ssl.certificate.trustPassword");
	}

	public String getVhost() {
		return prop.getProperty("vhost");
	}

}
