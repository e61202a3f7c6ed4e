/*
 * Serializable carrier of a message body together with the routing, transaction and retry data
 * that travel with it. MessageSerde writes the whole object, so every non-null field, body and
 * requestContext included, must itself be serializable for encoding to succeed.
 */
package kd.bos.mq.support;

import java.io.Serializable;

/**
 * 投递中的消息及其路由、事务信息
 */
public class Message implements Serializable {

	/**
	 * A fixed version id; if it changes, bytes written under the old id no longer read back into
	 * this class.
	 */
	private static final long serialVersionUID = 1L;

	private String region;
	private String realQueueName;
	private String routeKey;
	private String transcationTag;
	/**
	 * 0: 长事务按延迟策略重试; -1: 不重试
	 */
	private int retryTimes;
	private Object body;
	private kd.bos.context.RequestContext requestContext;
	private long innerId;
	private long messageTime;

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return region;
	}

	public void setRealQueueName(String realQueueName) {
		this.realQueueName = realQueueName;
	}

	public void setRouteKey(String routeKey) {
		this.routeKey = routeKey;
	}

	public void setTranscationTag(String transcationTag) {
		this.transcationTag = transcationTag;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public void setRequestContext(kd.bos.context.RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public void setInnerId(long innerId) {
		this.innerId = innerId;
	}

	/**
	 * Stamps the message with the current time.
	 */
	public void setMessageTime() {
		// The value is System.currentTimeMillis on the sending node's clock, in milliseconds since
		// the epoch, and it changes only when this method is called again.
		this.messageTime = System.currentTimeMillis();
	}
}
