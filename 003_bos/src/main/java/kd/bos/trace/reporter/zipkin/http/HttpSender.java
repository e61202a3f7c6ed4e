/*
 * Sends encoded spans as one JSON array through an HttpTemplate POST with media type
 * application/json. The outcome is reported through the callback rather than by throwing. check
 * posts an empty JSON list to probe the endpoint. close only sets a flag that makes later
 * sendSpans calls fail.
 */
package kd.bos.trace.reporter.zipkin.http;

import java.io.IOException;
import java.util.List;

import zipkin.Component;
import zipkin.reporter.BytesMessageEncoder;
import zipkin.reporter.Callback;
import zipkin.reporter.Encoding;
import zipkin.reporter.Sender;

public final class HttpSender implements Sender {

	private final HttpTemplate httpTemplate;

	private transient boolean closeCalled;

	public HttpSender(HttpTemplate httpTemplate) {
		this.httpTemplate = httpTemplate;

	}

	public Encoding encoding() {
		return Encoding.JSON;
	}

	public int messageMaxBytes() {
		return 5 * 1024 * 1024;
	}

	public int messageSizeInBytes(List<byte[]> spans) {
		return encoding().listSizeInBytes(spans);
	}

	/**
	 * Exceptions go only to the callback, while Errors are reported and then rethrown. A call made
	 * after close throws before the callback is used.
	 */
	public void sendSpans(List<byte[]> encodedSpans, Callback callback) {
		if (closeCalled) {
			throw new IllegalStateException("close");
		}
		try {
			byte[] message = BytesMessageEncoder.JSON.encode(encodedSpans);
			post(message);
			callback.onComplete();
		} catch (Exception e) {
			callback.onError(e);
		} catch (Error e) {
			callback.onError(e);
			throw e;
		}
	}

	public Component.CheckResult check() {
		try {
			post(new byte[] { '[', ']' }); // Empty json list
			return Component.CheckResult.OK;
		} catch (Exception e) {
			return Component.CheckResult.failed(e);
		}
	}

	@Override
	public void close() {
		closeCalled = true;
	}

	void post(byte[] json) throws IOException {
		httpTemplate.post(json, "application/json");
	}
}
