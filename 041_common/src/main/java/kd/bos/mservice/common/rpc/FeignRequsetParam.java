/*
 * Mutable holder of one Feign call's interface name, method name and arguments.
 */
package kd.bos.mservice.common.rpc;

/**
 * Feign 请求的接口、方法与参数, 放在线程变量中供查找服务名和拼错误信息时使用
 */
public class FeignRequsetParam {
	private String interfaceName;
	private String methodName;
	private Object[] params;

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

	public Object[] getParams() {
		return params;
	}

	/**
	 * The array is stored as given, not copied, so later changes by the caller show through
	 * getParams.
	 */
	public void setParams(Object[] params) {
		this.params = params;
	}
}
