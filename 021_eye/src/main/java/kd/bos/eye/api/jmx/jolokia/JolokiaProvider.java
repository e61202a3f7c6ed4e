package kd.bos.eye.api.jmx.jolokia;

import com.sun.net.httpserver.HttpHandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.httpserver.HandlerProvider;

import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

public class JolokiaProvider implements HandlerProvider {
	public JolokiaProvider(){
	}

	public HttpHandler get() {
		// Configuration takes alternating key/value pairs, so each key must be followed directly
		// by its value; the agent is served under /jmx with the monitor's restrictions policy.
		List<Object> list = new ArrayList<Object>(4);
		list.add(ConfigKey.AGENT_CONTEXT);
		list.add("/jmx");
		list.add(ConfigKey.POLICY_LOCATION);
		list.add(JolokiaProvider.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());

		Configuration configuration = new Configuration(list.toArray());
		return new JolokiaHttpHandler(configuration);
	}
}
