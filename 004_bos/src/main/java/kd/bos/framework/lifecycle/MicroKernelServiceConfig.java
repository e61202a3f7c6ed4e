/*
 * Builds, once in a static initializer, the lists of lifecycle services the micro-kernel starts.
 * Class names map to suppliers that create instances by reflection. The system list is built once,
 * then copied into the web list on web nodes and into the microservice list on other nodes, and
 * into both when web and microservice run together. The getters return these arrays, and
 * getService searches the merged one.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.WebPortUtil;

/**
 * 核心类，用于生成核心的启动加载的服务列表
 */
public class MicroKernelServiceConfig {

    private static Log log = LogFactory.getLog(MicroKernelServiceConfig.class);

    private static Service[] services;
    private static Service[] webServices;
    private static Service[] msServices;

    private static Service[] allServices;

    private static String[] systemServiceClasses = null;

    private static String[] webSystemServiceClasses = null;

    private static String[] msSystemServiceClasses = null;

    static {
        // 以下是微内核需要加载的系统服务
        systemServiceClasses =
            new String[] {"kd.bos.framework.lifecycle.services.ConfigurationService", "kd.bos.mservice.appsplit.service.ClusterAppidsService",
                "kd.bos.government.StorageReporterService", "kd.bos.monitor.service.MonitorServerService", "kd.bos.eye.service.EyeServerService",
                "kd.bos.mservice.service.MServiceStartService", "kd.bos.mservice.MServiceDefineService"};
        webSystemServiceClasses = new String[] {};
        msSystemServiceClasses = new String[] {};

        // Runs after the arrays are set; a class that fails to load throws an Error here, which
        // surfaces as an ExceptionInInitializerError on first use of this class.
        initService();
    }

    /**
     * 系统启动服务列表
     *
     * @return
     */
    public static Service[] getServices() {
        return services;
    }

    /**
     * Returns the first service in allServices whose class is cls or a subclass, else null; the
     * cast is unchecked.
     */
    public static <T extends Service> T getService(Class<T> cls) {
        for (Service s : allServices) {
            if (cls.isAssignableFrom(s.getClass())) {
                return (T)s;
            }
        }
        return null;
    }

    private static void initService() {
        // The map holds one supplier per distinct class name, but each get() creates a new
        // instance, so a name listed in two arrays yields two objects.
        Map<String, Supplier<Service>> allServiceSupplierMap = new HashMap<>();
        Function<String, Supplier<Service>> createFunction = cls -> () -> createByClass(cls);
        for (String cls : systemServiceClasses) {
            allServiceSupplierMap.computeIfAbsent(cls, createFunction);
        }
        for (String cls : webSystemServiceClasses) {
            allServiceSupplierMap.computeIfAbsent(cls, createFunction);
        }
        for (String cls : msSystemServiceClasses) {
            allServiceSupplierMap.computeIfAbsent(cls, createFunction);
        }

        ArrayList<Service> sysList = getServiceList(systemServiceClasses, allServiceSupplierMap);

        ArrayList<Service> weblist = new ArrayList<Service>();
        // Example: a web node not running both gets sysList plus the web services in weblist and
        // an empty mslist; the two conditions cover every case, so at least one list contains
        // sysList.
        if (Instance.isWebMserviceInOne() || WebPortUtil.isWebNode()) {
            weblist.addAll(sysList);
            weblist.addAll(getServiceList(webSystemServiceClasses, allServiceSupplierMap));
        }

        ArrayList<Service> mslist = new ArrayList<Service>();
        if (Instance.isWebMserviceInOne() || !WebPortUtil.isWebNode()) {
            mslist.addAll(sysList);
            mslist.addAll(getServiceList(msSystemServiceClasses, allServiceSupplierMap));
        }

        services = sysList.toArray(new Service[sysList.size()]);
        webServices = weblist.toArray(new Service[weblist.size()]);
        msServices = mslist.toArray(new Service[mslist.size()]);

        ArrayList<Service> alllist = new ArrayList<Service>();
        // sysList objects sit in both lists as the same instances, so indexOf finds them and each
        // is kept once; mslist entries come first.
        alllist.addAll(mslist);
        for (Service s : weblist) {
            if (alllist.indexOf(s) == -1) {
                alllist.add(s);
            }
        }

        allServices = alllist.toArray(new Service[alllist.size()]);
    }

    public static Service[] getAllServices() {
        return allServices;
    }

    private static ArrayList<Service> getServiceList(String[] serviceClasses, Map<String, Supplier<Service>> allServiceSupplierMap) {
        ArrayList<Service> list = new ArrayList<>(serviceClasses.length);
        for (String cls : serviceClasses) {
            // get(cls) is never null here because initService put every name of each array into
            // the map first.
            list.add(allServiceSupplierMap.get(cls).get());
        }
        return list;
    }

    public static Service[] getWebServices() {
        return webServices;
    }

    public static Service[] getMSServices() {
        return msServices;
    }

    private static Service createByClass(final String className) {
        try {
            return (Service)Class.forName(className).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            log.error("Can't create service by " + className, e);
            throw new Error("Can't create service by " + className, e);
        }
    }

}
