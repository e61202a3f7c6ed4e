/*
 * Sets the contract a service layer fulfils: the services and items to start, plus flags and names
 * such as the configuration class and the web resource XML path.
 */
package kd.bos.framework.lifecycle;

/**
 * 服务层：决定启动哪些服务、配置中心实现和 web.xml。由 SysServiceLayerManager 按配置选出
 */
public interface SysServiceLayer {

	Service[] loadService();

	ServiceItem[] loadServiceItem();

	boolean isRegisterDefaultInterface();

	String getConfigureClassName();

	boolean isNeedDebugModel();

	boolean isMicroKernel();

	String getWebReousrceXmlPath();
}
