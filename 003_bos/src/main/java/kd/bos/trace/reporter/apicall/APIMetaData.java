/*
 * Carries the identifying fields of an API call as a plain bean, filled through setters and turned
 * by data2map into a map for the govern layer. The map keys are written out as literals equal to
 * the field names, so renaming a field leaves its stored key unchanged unless data2map is edited
 * too.
 */
package kd.bos.trace.reporter.apicall;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * <P>API元数据</P> What identifies an API: its type, service, method and signature.
 */
public class APIMetaData extends GovernPoJo {

	private String type;
	private String serviceName;
	private String methodName;
	private String signature;
	private String appId;
	private String cloud;
	/**
	 * Boxed, so an unset time stays null in the map instead of becoming 0.
	 */
	private Long collectionTime;
	private String srcIp;
	private String destIp;
	private String traceId;

	/**
	 * A new mutable map, so subclasses can add their fields. Null fields are put as null.
	 */
	@Override
	public Map<String, Object> data2map() {
		// Capacity 16 with the default load factor allows 12 entries before a resize, which leaves
		// room for these nine and a few more from subclasses.
		Map<String, Object> map = new HashMap<>(16);
		map.put("type", type);
		map.put("serviceName", serviceName);
		map.put("methodName", methodName);
		map.put("signature", signature);
		map.put("appId", appId);
		map.put("cloud", cloud);
		map.put("collectionTime", collectionTime);
		map.put("srcIp", srcIp);
		map.put("destIp", destIp);
		return map;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCloud() {
		return cloud;
	}

	public void setCloud(String cloud) {
		this.cloud = cloud;
	}

	public Long getCollectionTime() {
		return collectionTime;
	}

	public void setCollectionTime(Long collectionTime) {
		this.collectionTime = collectionTime;
	}

	public String getSrcIp() {
		return srcIp;
	}

	public void setSrcIp(String srcIp) {
		this.srcIp = srcIp;
	}

	public String getDestIp() {
		return destIp;
	}

	public void setDestIp(String destIp) {
		this.destIp = destIp;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
}
