/*
 * Loads every MServiceDefineSPI provider through ServiceLoader and records each provider's
 * definitions in the catalog center under its type, then turns them into service and consumer
 * registrations. start() drives the chain in a set order: first the merged definitions are cached
 * in KRegistryInstanceCatalog, then the built-in invoke service is registered for rpc and http,
 * and last each defined service is registered for each of its transport protocols. hasRegister is
 * shared by all these calls, so a key is registered only once per protocol. The configured app
 * names decide whether a node registers services as well as consumers.
 */
package kd.bos.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.catalog.ServiceCatalogCenter;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.discovery.KRegistryInstanceCatalog;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;
import kd.bos.service.register.ServiceRegister;

public class MServiceDefineService implements Service {

    /**
     * Set only after loadAndRegistry returns, so an exception that escapes it leaves isStarted()
     * false. stop() clears the flag but undoes no registration.
     */
    private boolean fIsStarted;

    private static Log log = LogFactory.getLog(MServiceDefineService.class);

    /**
     * Holds a registry key with the protocol appended, e.g. "invoke.service" + "rpc" =
     * "invoke.servicerpc". When add() returns false, that pair is already registered and is
     * skipped.
     */
    private Set<String> hasRegister = new HashSet<>();

    @Override
    public String getName() {
        return "MServiceDefineManager";
    }

    @Override
    public boolean isStarted() {
        return fIsStarted;
    }

    @Override
    public void start() {
        hasRegister.add(null);
        loadAndRegistry();
        fIsStarted = true;
    }

    /**
     * A provider that throws from loadMetaDefine or from catalog.regist is logged and skipped.
     * putAll runs last in the try, so that provider's definitions reach neither the local cache
     * nor registration. If two providers declare the same name, allDefines keeps the later
     * provider's meta.
     */
    private void loadAndRegistry() {
        ServiceLoader<MServiceDefineSPI> loaders = ServiceLoader.load(MServiceDefineSPI.class);
        ServiceCatalogCenter catalog = ServiceCatalogFactory.getCatalogCenter();
        Map<String, MServiceDefineMeta> allDefines = new HashMap<>(2);
        for (MServiceDefineSPI mserviceloader : loaders) {
            try {
                Map<String, MServiceDefineMeta> defines = mserviceloader.loadMetaDefine();
                catalog.regist(mserviceloader.type(), defines);
                allDefines.putAll(defines);
            } catch (Exception e) {
                log.error("MServiceDeclare error," + mserviceloader.getClass().getName(), e);
            }
        }
        // 缓存本地已定义的服务
        cacheDefinedService(allDefines);
        // 注册内建的服务
        registerInvokeServiceDefault();
        // 注册或消费
        registerDefinedService(allDefines);

    }

    private void cacheDefinedService(Map<String, MServiceDefineMeta> allDefines) {
        for (Map.Entry<String, MServiceDefineMeta> tempEntry : allDefines.entrySet()) {
            KRegistryInstanceCatalog.registerDefineMeta(tempEntry.getValue());
        }
    }

    /**
     * Skips defines that are not flagged for the original interface or have no interface. For each
     * protocol it builds two newline-separated texts: service "foo", interface "a.B", impl
     * "a.BImpl" and protocol "rpc" give "foo.service" =
     * "interface=a.B\nclass=a.BImpl\ntransProtocolType=rpc" and "foo.consumer" =
     * "interface=a.B\ntransProtocolType=rpc".
     */
    private void registerDefinedService(Map<String, MServiceDefineMeta> allDefines) {
        allDefines.forEach((tpye, define) -> {
            if (!define.isRegisterOrginalInteface()) {
                return;
            }
            String serviceName = define.getServiceName();
            String serviceInterface = define.getServiceInterface();
            if (serviceInterface == null) {
                return;
            }
            String serviceImpl = define.getServiceImplClass();
            Set<String> transTypes = define.getTransProtocolTypes();
            // Runs even when apps are not split, so a define without appIds throws here. The
            // exception leaves both forEach and start(), and defines not yet visited are not
            // registered.
            String appids = getAppIds(serviceName, define.getAppIds());
            // The appIds line is added to both texts only on an app-split instance.
            String appIdvalue = Instance.isAppSplit() ? "\nappIds=" + appids : "";
            for (String transTpye : transTypes) {
                String consumerKey = serviceName + ".consumer";
                String consumerValue = "interface=" + serviceInterface;
                String serviceKey = serviceName + ".service";
                String serviceValue = String.format("interface=%s\nclass=%s", serviceInterface, serviceImpl);
                consumerValue += "\ntransProtocolType=" + transTpye + appIdvalue;
                serviceValue += "\ntransProtocolType=" + transTpye + appIdvalue;
                registerServiceAndConsumer(consumerKey, consumerValue, serviceKey, serviceValue, transTpye);
            }
        });
    }

    /**
     * appId配置为*时，取实例的所有appId配置；未定义appId时抛出异常
     */
    private String getAppIds(String serviceName, String[] appIds) {
        if (appIds == null || appIds.length == 0) {
            throw new KDException(MServiceErrorCode.serviceNotDefineAppID, serviceName);
        }
        String[] thisAppIds = appIds;
        if (appIds.length == 1 && "*".equals(appIds[0])) {
            String[] sysAppIds = Instance.getAppIds();
            if (sysAppIds != null && sysAppIds.length > 0) {
                thisAppIds = sysAppIds;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String appId : thisAppIds) {
            sb.append(appId).append(",");
        }
        // Joins with commas and drops the trailing one: {"a","b"} builds "a,b," and returns "a,b".
        // A lone "*" stays "*" when the instance reports no appIds.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * When the system property dubbo.service.configAppName is non-empty, it replaces the
     * instance's config names. For example, "web,app" splits into two names, so the node is not
     * web-only and registers both sides. Each failure is logged for its own key, and later calls
     * still run.
     */
    private void registerServiceAndConsumer(String cusomeKey, String cusomeValue, String serviceKey, String serviceValue,
        String transTpye) {
        String[] configNames = Instance.getConfigAppName();
        String configDubboAppService = System.getProperty("dubbo.service.configAppName", "");
        if (configDubboAppService.length() > 0) {
            configNames = configDubboAppService.split(",");
        }
        // When the only config name is "web", just the consumer is registered.
        boolean webOnly = configNames.length == 1 && "web".equals(configNames[0]);
        if (webOnly && hasRegister.add(cusomeKey + transTpye)) {
            try {
                ServiceRegister.registerConsumer(cusomeKey, cusomeValue);
                log.info(String.format("regisger consumer: %s %s ", cusomeKey, cusomeValue));
            } catch (Exception e) {
                log.error(String.format("regisger consumer error: %s %s ", cusomeKey, cusomeValue), e);
            }
        } else if (!webOnly) {
            // Registers the service, then the consumer, each deduplicated on its own key, so one
            // already present does not block the other.
            if (hasRegister.add(serviceKey + transTpye)) {
                try {
                    ServiceRegister.registerService(serviceKey, serviceValue);
                    log.info(String.format("regisger service: %s %s ", serviceKey, serviceValue));
                } catch (Exception | Error e) {
                    // an Error too: a protocol whose server classes are missing fails only this pair
                    log.error(String.format("regisger service error: %s %s ", serviceKey, serviceValue), e);
                }
            }
            if (hasRegister.add(cusomeKey + transTpye)) {
                try {
                    ServiceRegister.registerConsumer(cusomeKey, cusomeValue);
                    log.info(String.format("regisger consumer: %s %s ", cusomeKey, cusomeValue));
                } catch (Exception e) {
                    log.error(String.format("regisger consumer error: %s %s ", cusomeKey, cusomeValue), e);
                }
            }
        }
    }

    private void registerInvokeServiceDefault() {
        // hasRegister appends the protocol to these fixed keys, so each key is registered once for
        // rpc and once for http. Because this runs before defined services, a defined service
        // named "invoke" finds its service key already taken for these protocols, and one named
        // "InvokeService" finds its consumer key taken.
        String[] transTpyes = new String[] {"rpc", "http"};
		for (String transTpye : transTpyes) {
			String consumerKey = "InvokeService.consumer";
			String consumerValue = "interface=kd.bos.service.InvokeService";
			String serviceKey = "invoke.service";
			String serviceValue = "interface=kd.bos.service.InvokeService\nclass=kd.bos.service.invoke.InvokeServiceImpl";
			consumerValue += "\ntransProtocolType=" + transTpye;
			serviceValue += "\ntransProtocolType=" + transTpye;
			registerServiceAndConsumer(consumerKey, consumerValue, serviceKey, serviceValue, transTpye);
		}
    }

    @Override
    public void stop() {
        fIsStarted = false;
    }
}
