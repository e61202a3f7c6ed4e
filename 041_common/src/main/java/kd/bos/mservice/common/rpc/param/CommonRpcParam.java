/*
 * A serializable holder for one reflective call. The sender fills it through setters and the
 * receiving side reads it back through the getters.
 */
package kd.bos.mservice.common.rpc.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用 RPC 调用参数(CommonRpcService.invoke 的参数): 接口名、方法名、参数类型与参数值, 以及附加信息
 */
public class CommonRpcParam implements Serializable {
	/**
	 * Fixed, so compatible changes to the class do not change the stream version and break
	 * deserialization between nodes.
	 */
	private static final long serialVersionUID = 1L;

	private String interfaceName;
	private String methodName;
	/**
	 * Meant to line up index for index with params; nothing here checks that the two lengths
	 * match.
	 */
	private Class<?>[] paramsType;
	private Object[] params;
	/**
	 * Starts as an empty map, so getAttachments is non-null unless setAttachments was given null.
	 */
	private Map<String, Object> attachments = new HashMap<>();

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Class<?>[] getParamsType() {
		return paramsType;
	}

	public void setParamsType(Class<?>[] paramsType) {
		this.paramsType = paramsType;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public Map<String, Object> getAttachments() {
		return attachments;
	}

	public void setAttachments(Map<String, Object> attachments) {
		this.attachments = attachments;
	}
}
