/*
 * Supplies the lifecycle framework with this platform's service items, the services for the
 * current node type, and fixed settings such as the configuration factory and web descriptor path.
 */
package kd.bos.framework.lifecycle;

import kd.bos.instance.Instance;
import kd.bos.util.WebPortUtil;

/**
 * 
 * @Desc 注册的服务
 * 
 */
public class CosmicSysServiceLayer implements SysServiceLayer {

    @Override
    public ServiceItem[] loadServiceItem() {
        return ServiceConfig.getServerItems();
    }

    @Override
    public Service[] loadService() {
        // An all-in-one instance gets every service; otherwise a web node gets the web set and any
        // other node the microservice set.
        Service[] service = Instance.isWebMserviceInOne() ? SystemServiceConfig.getAllServices()
            : (WebPortUtil.isWebNode() ? SystemServiceConfig.getWebServices() : SystemServiceConfig.getMSServices());
        return service;
    }

    @Override
    public boolean isRegisterDefaultInterface() {
        return true;
    }

    @Override
    public String getConfigureClassName() {
        // 启用新配置中心
        return "kd.bos.config.client.impl.ConfigurationFactoryNew";
    }

    @Override
    public boolean isNeedDebugModel() {
        return true;
    }

    @Override
    public boolean isMicroKernel() {
        return false;
    }

    @Override
    public String getWebReousrceXmlPath() {
        // 系统属性指定的路径优先
        String webXmlPath = System.getProperty("webxml.resource.path");
        if (webXmlPath != null) {
            return webXmlPath;
        }
        // Boolean.getBoolean is true only when that system property equals "true" ignoring case,
        // so an unset property selects webapp/web.xml.
        return Boolean.getBoolean("web.security.allowconstraint") ? "webapp/unsafemethods_web.xml" : "webapp/web.xml";
    }

}
