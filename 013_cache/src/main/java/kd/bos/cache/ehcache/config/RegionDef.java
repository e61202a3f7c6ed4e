/*
 * JAXB-bound bean: each @XmlAttribute getter maps one attribute and getQueues maps repeated queue
 * elements; there is no validation, and a missing numeric attribute leaves its field at 0.
 */
package kd.bos.cache.ehcache.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A region of CacheConfig.xml: &lt;region name timeout maxHeapSize maxItemSize&gt; with
 * &lt;queue&gt; children, one per type, of the same form.
 */
public class RegionDef {
	private String name;
	private int timeout;
	private int maxHeapSize;
	private int maxItemSize;
	/**
	 * Starts as an empty list, so a region with no queue children gives an empty list rather than
	 * null; queue entries use this same class, so they can in turn hold queues.
	 */
	private List<RegionDef> queues = new ArrayList<>();

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@XmlAttribute
	public int getMaxHeapSize() {
		return maxHeapSize;
	}

	public void setMaxHeapSize(int maxHeapSize) {
		this.maxHeapSize = maxHeapSize;
	}

	@XmlAttribute
	public int getMaxItemSize() {
		return maxItemSize;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}

	@XmlElement(name = "queue")
	public List<RegionDef> getQueues() {
		return queues;
	}

	public void setQueues(List<RegionDef> queues) {
		this.queues = queues;
	}
}
