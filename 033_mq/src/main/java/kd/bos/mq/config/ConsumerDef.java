/*
 * A bean for one consumer entry in a QueueDef's consumers list.
 */
package kd.bos.mq.config;

/**
 * 消费者定义: MessageConsumer 类名、是否自动确认、并发数(-1 取配置 mq.consumer.concurrency)
 */
public class ConsumerDef {

	private String className;
	private boolean autoAck;
	/**
	 * Starts at -1, so a definition that never calls setConcurrency keeps the unset value.
	 */
	private int concurrency = -1;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isAutoAck() {
		return autoAck;
	}

	public void setAutoAck(boolean autoAck) {
		this.autoAck = autoAck;
	}

	public int getConcurrency() {
		return concurrency;
	}

	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}
}
