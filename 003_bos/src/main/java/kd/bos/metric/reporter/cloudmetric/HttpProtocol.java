/*
 * Immutable url holder. HttpInlinerSender parses it and throws IllegalArgumentException for a
 * malformed one.
 */
package kd.bos.metric.reporter.cloudmetric;

/**
 * The HTTP endpoint the cloud metric measurements are posted to.
 */
public class HttpProtocol {

	private final String url;

	public HttpProtocol(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "HttpProtocol{" + url + "}";
	}
}
