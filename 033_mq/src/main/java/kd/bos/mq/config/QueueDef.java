/*
 * A mutable bean describing one queue. consumers holds its ConsumerDef entries, and
 * $createPublisherWithAppid takes the whole definition.
 */
package kd.bos.mq.config;

import java.util.List;

/**
 * 队列定义: 名字、所属应用、持久化、长度上限、消费者, 以及延迟启动、顺序消费、分区等特性
 */
public class QueueDef {

	private String name;
	/**
	 * Owning application. $createPublisherWithAppid receives it together with the definition.
	 */
	private String appid;
	private boolean transactional;
	private boolean duration;
	/**
	 * Stays 0 until a definition sets it.
	 */
	private int maxQueueLength;
	private boolean lazyInit;
	private boolean sequential;
	private boolean partition;
	/**
	 * Stays null until set. An unset definition gives null, not an empty list.
	 */
	private List<ConsumerDef> consumers;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public boolean isTransactional() {
		return transactional;
	}

	public void setTransactional(boolean transactional) {
		this.transactional = transactional;
	}

	/**
	 * 队列是否持久化
	 */
	public boolean isDuration() {
		return duration;
	}

	public void setDuration(boolean duration) {
		this.duration = duration;
	}

	public int getMaxQueueLength() {
		return maxQueueLength;
	}

	public void setMaxQueueLength(int maxQueueLength) {
		this.maxQueueLength = maxQueueLength;
	}

	public boolean isLazyInit() {
		return lazyInit;
	}

	public void setLazyInit(boolean lazyInit) {
		this.lazyInit = lazyInit;
	}

	public boolean isSequential() {
		return sequential;
	}

	public void setSequential(boolean sequential) {
		this.sequential = sequential;
	}

	public boolean isPartition() {
		return partition;
	}

	public void setPartition(boolean partition) {
		this.partition = partition;
	}

	public List<ConsumerDef> getConsumers() {
		// Returns the stored list itself, so changes made by a caller show up in the definition.
		return consumers;
	}

	public void setConsumers(List<ConsumerDef> consumers) {
		this.consumers = consumers;
	}
}
