/*
 * Read-only holder: there are no setters, and the no-argument constructor leaves mbean, attribute
 * and path all null.
 */
package kd.bos.eye.api.jmx.chart;

/**
 * The JMX value a chart line reads through Jolokia: MBean name, attribute, and the path inside
 * a composite attribute (null for a plain one).
 */
public class Jmx {

	private String mbean;

	private String attribute;

	private String path;

	public Jmx() {
	}

	public Jmx(String mbean, String attribute, String path) {
		this.mbean = mbean;
		this.attribute = attribute;
		this.path = path;
	}

	public String getMbean() {
		return mbean;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getPath() {
		return path;
	}
}
