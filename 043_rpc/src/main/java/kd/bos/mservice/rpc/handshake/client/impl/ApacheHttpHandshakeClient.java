/*
 * Sends one handshake POST per call on the given HttpClient and maps the response headers to a
 * HandShakeStatus. The per-call code ties the status to a node that saw this very request.
 */
package kd.bos.mservice.rpc.handshake.client.impl;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import kd.bos.mservice.MserviceConstants;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks a node whether it takes calls: POST {@code /health/handShake} under the nodes' web context
 * ({@code feign.client.context.path}, as the Feign calls) with a fresh {@code code} header, which
 * the node echoes beside its {@link HandShakeStatus} header.
 */
public class ApacheHttpHandshakeClient {

	private static final String CODE = "code";

	private final CloseableHttpClient httpClient;

	public ApacheHttpHandshakeClient(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * The status of the node at the address's scheme and authority. A node that cannot be reached,
	 * or answers a status without echoing the code, refuses; one that answers no status at all
	 * (no handshake endpoint) is taken as normal.
	 */
	public HandShakeStatus handShake(URI node) {
		// A new UUID per call, so an echo from an earlier or unrelated response never matches.
		String code = UUID.randomUUID().toString();
		String contextPath = System.getProperty("feign.client.context.path", "");
		// Turns e.g. ierp into /ierp; an empty context path stays empty, so the POST goes to the
		// handshake path at the root.
		if (!contextPath.isEmpty() && !contextPath.startsWith("/")) {
			contextPath = "/" + contextPath;
		}
		HttpPost post = new HttpPost(node.getScheme() + "://" + node.getRawAuthority() + contextPath + MserviceConstants.KD_HAND_SHAKE_PATH);
		post.setHeader(CODE, code);
		try (CloseableHttpResponse response = httpClient.execute(post)) {
			// Drains the body before the response closes, so the connection can go back to the
			// pool.
			EntityUtils.consumeQuietly(response.getEntity());
			Header status = response.getFirstHeader(HandShakeStatus.class.getSimpleName());
			if (status == null) {
				return HandShakeStatus.NORMAL;
			}
			Header echo = response.getFirstHeader(CODE);
			if (echo == null || !code.equals(echo.getValue())) {
				return HandShakeStatus.REFUSE;
			}
			// valueOf throws IllegalArgumentException for an unknown status value, which the catch
			// below turns into REFUSE.
			return HandShakeStatus.valueOf(status.getValue());
		} catch (IOException | IllegalArgumentException e) {
			return HandShakeStatus.REFUSE;
		}
	}
}
