/*
 * Builds the service instances the lifecycle starts, once, during class initialization. Three
 * class-name lists (common, web-only and microservice-only) are instantiated by reflection. The
 * common instances are shared by the web and microservice arrays, and each role's list is filled
 * only when the node plays that role. The getters then hand out the precomputed arrays, and
 * getService searches the merged set.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.framework.lifecycle.archive.ArchiveInitService;
import kd.bos.framework.lifecycle.dlock.DLockCleanService;
import kd.bos.framework.lifecycle.sharding.ShardingInitService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.WebPortUtil;

public class SystemServiceConfig {
	private static Log log = LogFactory.getLog(SystemServiceConfig.class);
	private static String[] systemServiceClasses = null;
	private static Service[] services = null;
	//关联了所有的服务
	private static Service[] allServices = null;

	private static String[] webSystemServiceClasses = null;
	private static Service[] webServices = null;

	private static String[] msSystemServiceClasses = null;
	private static Service[] msServices = null;

	static {
		// Common services, always placed in services and, depending on the node role, also in the
		// web and microservice arrays.
		systemServiceClasses = new String[] { "kd.bos.kdtx.sdk.service.KdtxClientRegisterService" ,
				"kd.bos.mq.init.MQService",
				"kd.bos.ha.HAService",
				"kd.bos.mservice.HealthService",
				"kd.bos.dts.service.DtsInitService",
				"kd.bos.kdtx.server.service.TCRegisterService",
				"kd.bos.kdtx.server.tasks.KdtxTaskService",
				"kd.bos.flydb.starter.FlyDBClientService"
        };
		webSystemServiceClasses = new String[] { "kd.bos.framework.lifecycle.services.SessionManagerService" ,"kd.bos.framework.lifecycle.services.MsgJetSubscribeService"};
		msSystemServiceClasses = new String[] { ShardingInitService.class.getName(),
				                                ArchiveInitService.class.getName(),
				                                DLockCleanService.class.getName(),
				                                "kd.bos.framework.lifecycle.appstart.AppStarterService",
				                                "kd.bos.framework.lifecycle.PreHeatService",
				                                "kd.bos.dts.service.DtsService",
				                                "kd.bos.framework.task.BackendTaskService",
				                                "kd.bos.framework.lifecycle.services.PermissionService"};
		// Must follow the array assignments above, since initService reads them; a class that
		// cannot be created makes this initializer throw, so the whole class fails to initialize.
		initService();
	}

	public static Service[] getServices() {
		return services;
	}

	/**
	 * Returns the first entry of allServices whose class is clz or a subtype of it, or null if
	 * none matches, so the microservice entries are searched before the web ones.
	 */
	public static <T extends Service> T getService(Class<T> clz) {
		for (Service s :allServices) {
			if(clz.isAssignableFrom(s.getClass()))
				return (T)s;
		}
		return null;
	}

	/**
	 * The map keeps one supplier per class name, but each supplier builds a new instance on every
	 * get, so objects are created only when getServiceList asks for them.
	 */
	private static void initService() {
		// 取出全部的
		Map<String, Supplier<Service>> allServiceSupplierMap = new HashMap<>();
		// 可以复用的创建
		Function<String, Supplier<Service>> createFunction = className -> () -> createByClass(className);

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

		// Web list: filled on web nodes and all-in-one instances; on a pure microservice node
		// webServices stays empty.
		if (Instance.isWebMserviceInOne() || WebPortUtil.isWebNode()) {
			// 增加全部的
			weblist.addAll(sysList);
			weblist.addAll(getServiceList(webSystemServiceClasses, allServiceSupplierMap));
		}
		ArrayList<Service> mslist = new ArrayList<Service>();
		// Microservice list: filled on non-web nodes and all-in-one instances; both lists receive
		// the same sysList objects rather than new ones.
		if (Instance.isWebMserviceInOne() || (!WebPortUtil.isWebNode())) {
			mslist.addAll(sysList);
			mslist.addAll(getServiceList(msSystemServiceClasses, allServiceSupplierMap));
		}
		// services holds only the common set, whatever role the node plays.
		services = sysList.toArray(new Service[sysList.size()]);
		webServices = weblist.toArray(new Service[weblist.size()]);
		msServices = mslist.toArray(new Service[mslist.size()]);

		// Merged set for getService and the all-in-one loadService: it starts from the
		// microservice list and appends web entries not already present. In all-in-one mode the
		// shared common objects therefore appear once, and the web-only services follow them.
		ArrayList<Service> alllist = new ArrayList<Service>();
		alllist.addAll(mslist);

		//单体的时候肯定有重复的
		for (Service webService : weblist) {
			if (alllist.indexOf(webService) == -1) {
				alllist.add(webService);
			}
		}
		allServices = alllist.toArray(new Service[alllist.size()]);
	}

	public static Service[] getAllServices() {
		return allServices;
	}

	private static ArrayList<Service> getServiceList(String[] systemServiceClasses,
	                                                 Map<String, Supplier<Service>> allServiceSupplierMap) {
		ArrayList<Service> list = new ArrayList<>(systemServiceClasses.length);
		for (String cls : systemServiceClasses) {
			// Every name passed here was registered in the map above, so the map lookup is never
			// null for these arrays.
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

	private static Service createByClass(String className) {
		Service o;
		try {
			o = (Service) Class.forName(className).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1) {
			log.error("Can't create service by " + className, e1);
			// Turns any reflection failure into an Error, so class initialization aborts instead
			// of leaving a null entry in the arrays.
			throw new Error("Can't create service by " + className, e1);
		}
		return o;
	}
}
