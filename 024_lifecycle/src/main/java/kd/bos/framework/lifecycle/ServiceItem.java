/*
 * Holds a configured service's name and class name, plus its instance once one was created;
 * ServiceConfig uses the class name for both names. The instance stays null when the class is not
 * a Service, and LifecycleManager skips such items.
 */
package kd.bos.framework.lifecycle;

/**
 * 按类名配置的服务项，实例创建成功后才有 instance
 */
public class ServiceItem {

	private final String name;
	private final String className;
	private Service instance;

	public ServiceItem(String name, String className) {
		this.name = name;
		this.className = className;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public Service getInstance() {
		return instance;
	}

	public void setInstance(Service instance) {
		this.instance = instance;
	}
}
