/*
 * Keeps the in-process service catalog and also publishes every registered service to ZooKeeper.
 * regist turns the definition map into view objects, either from the declared definitions or, for
 * type "servicefactory", by reflecting over ServiceFactory classes, and stores both maps in the
 * parent catalog. It then schedules periodic registry tasks on a shared one-thread scheduler,
 * which write JSON under two cluster-scoped paths. The ZooKeeper address is worked out again on
 * each call from the discovery type and system properties. One eagerly built instance is handed
 * out through two static accessors, one typed as the catalog and one as the catalog center.
 */
package kd.bos.mservice.catalog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Cluster;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.catalog.view.DefinedMMethodInfo;
import kd.bos.mservice.catalog.view.DefinedMServiceInfo;
import kd.bos.mservice.catalog.view.MParamterInfo;
import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.catalog.view.ServiceFactoryMMethodInfo;
import kd.bos.mservice.catalog.view.ServiceFactoryMServiceInfo;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.config.MserviceConfigUtil;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.util.JSONUtils;
import kd.bos.util.SafeLogUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public class ZookeeperServiceCatalog extends LocalServiceCatalog implements ServiceCatalogCenter{
	
	private static final Log log = LogFactory.getLog(ZookeeperServiceCatalog.class);
	
	/**
	 * Created when the class loads, and returned by both static accessors, so catalog users and
	 * catalog-center users share one object and one local registry.
	 */
	private static final ZookeeperServiceCatalog instance = new ZookeeperServiceCatalog();
	
	/**
	 * Every registration task from every call shares this single thread, so ZooKeeper writes run
	 * one at a time. Threads are named with an increasing suffix, e.g.
	 * "ZookeeperServiceCatalog-1".
	 */
	private static final ScheduledExecutorService es = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		private final AtomicInteger atomicInteger = new AtomicInteger(0);  
		 
        @Override  
        public Thread newThread(Runnable r) {  
            return new Thread(r, "ZookeeperServiceCatalog-" + atomicInteger.incrementAndGet());  
        }  
    });  
	
	protected static ServiceCatalog getInstance() {
		return instance;
	}
	
	protected static ServiceCatalogCenter getInstanceCenter(){
		return instance;
	}
	
	/**
	 * Always returns null, so callers of the center interface must handle a null map.
	 */
	@Override
	public Map<String, MServiceDefineMeta> getServiceFromCatalogCenter() {
		return null;
	}

	/**
	 * Uses the same address resolution as registration, so readers look at the ZooKeeper tree that
	 * this class writes to.
	 */
	@Override
	public String getServiceCatalogAddr() {
		return getZKAddr();
	}
	
	
	
	/**
	 * A null or empty map is ignored unless the type is "servicefactory", because that path builds
	 * its view data by reflection rather than from the map. The local catalog is filled before the
	 * ZooKeeper publish.
	 */
	@Override
	public void regist(String type, Map<String, MServiceDefineMeta> serviceDefineMap) {
		if ((serviceDefineMap == null || serviceDefineMap.size() == 0)) {
			if (!type.equals("servicefactory")) {
				return;
			}
		}
		// For "servicefactory" this view map comes from ServiceFactory classes, so its keys can
		// differ from those in serviceDefineMap.
		Map<String, MServiceInfo> serviceInfoMap = transformToMserviceInfo(type,serviceDefineMap);
		super.regist(type, serviceDefineMap, serviceInfoMap);
		//向zk注册自描述信息
		registToZk(type, serviceDefineMap,serviceInfoMap);
	}
	
	
	
	///************************************以下是transform************************************************
	
	private Map<String, MServiceInfo> transformToMserviceInfo(String type,Map<String, MServiceDefineMeta> mserviceDefineMap){
		// The type must be non-null, since equals is called on it. Only the exact string
		// "servicefactory" selects the reflection path.
		if (type.equals("servicefactory")) {
			//兼容servicefactory模式
			return transformByServiceFactory(mserviceDefineMap);
		} else {
			return transformByDefined(mserviceDefineMap);
		}
		
	}
	
	/**
	 *服务定义方式转换 
	 * @param mserviceMeta
	 * @return
	 */
	private Map<String, MServiceInfo> transformByDefined(Map<String, MServiceDefineMeta> mserviceMeta){
		// Builds one DefinedMServiceInfo per definition, with one method entry per method
		// definition and one parameter entry per parameter. Cloud, param model and return-value
		// model are left as empty strings.
		Map<String, MServiceInfo> serviceInfoMap = new ConcurrentHashMap<String, MServiceInfo>(mserviceMeta.size());
		mserviceMeta.forEach((serviceName, serviceDefine) -> {
			DefinedMServiceInfo serviceInfo = new DefinedMServiceInfo();
			serviceInfo.setServiceName(serviceName);
			serviceInfo.setCloud("");//describe没有
			// Several app ids become one comma-separated field, e.g. ["a","b"] gives "a,b".
			serviceInfo.setAppId(String.join(",", serviceDefine.getAppIds()));
			serviceInfo.setPkg(serviceDefine.getPkg());
			serviceInfo.setDesc(serviceDefine.getServiceDesc());
            List<MServiceDefineMeta.MethodDefine> methodDefineList = serviceDefine.getMethods();
            for (MServiceDefineMeta.MethodDefine tempMethodDefine : methodDefineList) {
            	DefinedMMethodInfo methodInfo = new DefinedMMethodInfo();
            	methodInfo.setMethodName(tempMethodDefine.getServiceMethodName());
            	methodInfo.setReturnType(tempMethodDefine.getServiceMethodReturnObj());
            	methodInfo.setParamModel("");//暂没有来源
            	methodInfo.setReturnValModel("");//暂没有来源
            	methodInfo.setDesc(tempMethodDefine.getServiceMethodDesc());
            	serviceInfo.addMethod(methodInfo);
            	
            	List<MServiceDefineMeta.ParamDefine> paramDefineList = tempMethodDefine.getServiceMethodParam();
            	for (MServiceDefineMeta.ParamDefine tempParamDefine : paramDefineList) {
            		MParamterInfo paramterInfo = new MParamterInfo();
            		paramterInfo.setName(tempParamDefine.getName());
            		paramterInfo.setType(tempParamDefine.type().toString());
            		paramterInfo.setDesc(tempParamDefine.getDescribe());
            		methodInfo.addParameter(paramterInfo);
            	}
            }
            serviceInfoMap.putIfAbsent(serviceName, serviceInfo);
		});
		return serviceInfoMap;
	}
	
	/**
	 * 兼容servicefactory方式的转换
	 * @param mserviceMeta
	 * @return
	 */
	private Map<String, MServiceInfo> transformByServiceFactory(Map<String, MServiceDefineMeta> mserviceMeta){
		//原版servicefactory
		Map<String, MServiceInfo> serviceInfoMap = new ConcurrentHashMap<String, MServiceInfo>(mserviceMeta.size());
		// The bos factory is read first. Later factories skip any service name already in the map,
		// so when a name appears in both, the bos entry wins.
		String bosServiceFactoryPackage = "kd.bos.service";
		String bosServiceFactoryClassName = bosServiceFactoryPackage + ".ServiceFactory";
		//先处理原版serviceFactory,即bos
		try {
			doTransformServiceFactory(serviceInfoMap, "bos", "bos", bosServiceFactoryPackage, bosServiceFactoryClassName);
		} catch (Exception ex) {
			// An exception that escapes the bos step aborts the whole transform.
			throw new RuntimeException("transform "+bosServiceFactoryClassName+" error.", ex);
		}
		//处理其他项目兼容servicefactory的方式
		Map<String, String> cloudAppMap = Cluster.getCloudAppidMapping();
		for (Map.Entry<String, String> entry : cloudAppMap.entrySet()) {
			String appId = entry.getKey();
			String cloud = entry.getValue().toLowerCase();
			// Names are lowercased, e.g. appId "ar" with cloud "FI" gives class
			// "kd.fi.ar.servicehelper.ServiceFactory".
			String packageName = "kd." + cloud.toLowerCase() + "." + appId.toLowerCase() + ".servicehelper";
			String className = packageName + ".ServiceFactory";
			doTransformServiceFactory(serviceInfoMap, cloud, appId, packageName, className);
		}
		return serviceInfoMap;
	}
	
	/**
	 * Loads the class by name and reads its field serviceMap, which maps service name to
	 * implementation class name. For each service not already present, it records the public
	 * methods of the implementation class. If the class or field cannot be read, it returns at
	 * once and leaves the map unchanged.
	 */
	private void doTransformServiceFactory(Map<String, MServiceInfo> serviceInfoMap,String cloud,String appId,String packageName,String className) {
		Map<String, String> serviceMap;
		try {
			Class<?> serviceFactoryClass = Class.forName(className);
			Field serviceMapFiled = serviceFactoryClass.getDeclaredField("serviceMap");
			serviceMapFiled.setAccessible(true);
			// get(null) succeeds only for a static field; for an instance field it throws and the
			// catch returns. The cast assumes String keys and values.
			Map<String, String> tempServiceMap = (Map<String, String>) serviceMapFiled.get(null);
			serviceMap = tempServiceMap;
		} catch (Exception | Error e) {
			return;
		}
		serviceMap.forEach((serviceName, serviceImplClass) ->{
			// This return skips only the current entry, not the rest of the loop.
			if (serviceInfoMap.containsKey(serviceName)) {
				return;
			}
			Class<?> mserviceDefineClass = null;
			try {
				mserviceDefineClass = Class.forName(serviceImplClass);
				ServiceFactoryMServiceInfo serviceInfo = new ServiceFactoryMServiceInfo();
				serviceInfo.setServiceName(serviceName);
				serviceInfo.setCloud(cloud);
				serviceInfo.setAppId(appId);
				serviceInfo.setPkg(packageName);
				serviceInfo.setDesc("");
				
				// getDeclaredMethods leaves out inherited methods, and its order is unspecified,
				// so the method order in the view data can vary.
				Method[] methods = mserviceDefineClass.getDeclaredMethods();
				for (int i = 0; i < methods.length; i++) {
					if (!Modifier.isPublic(methods[i].getModifiers())) {
						continue;
					}
					Method method = methods[i];
					ServiceFactoryMMethodInfo methodInfo = new ServiceFactoryMMethodInfo();
            		methodInfo.setMethodName(method.getName());
            		// Generic type names keep their type arguments, e.g.
            		// "java.util.List<java.lang.String>".
            		methodInfo.setReturnType(method.getGenericReturnType().getTypeName());
            		methodInfo.setParamModel("");//暂没有来源
            		methodInfo.setReturnValModel("");//暂没有来源
            		methodInfo.setDesc("");
            		serviceInfo.addMethod(methodInfo);
            		
            		Parameter[] parameterArray = method.getParameters();
            		// The method was added above, so a method with no parameters still appears,
            		// with an empty parameter list.
            		if (parameterArray == null || parameterArray.length <= 0) {
            			continue;
            		}
            		for (Parameter tempParam : parameterArray) {
            			MParamterInfo paramterInfo = new MParamterInfo();
                		// Reflected names are the source names only when the class was compiled
                		// with -parameters; otherwise they read arg0, arg1 and so on.
                		paramterInfo.setName(tempParam.getName());
                		paramterInfo.setType(tempParam.getParameterizedType().getTypeName());
                		paramterInfo.setDesc("");
                		methodInfo.addParameter(paramterInfo);
            		}
				}
				// Only reached once the whole class has been reflected, so a failure part-way
				// leaves the service out entirely.
				serviceInfoMap.putIfAbsent(serviceName, serviceInfo);
			}catch (ClassNotFoundException | NoClassDefFoundError e1) {
				return;
			}catch (Exception | Error e1) {
				log.error("doTransformServiceFactory "+className +" error.", e1);
			}
        });
	}
	/**************************************end************************************************/
  
    private void registToZk(String type, Map<String, MServiceDefineMeta> serviceDefineMap,Map<String, MServiceInfo> serviceInfoMap) {
    	//以serviceName作为key,json作为value注册zk
    	registMServiceDefine(type, serviceDefineMap,"/runtime/servicecatalog");
    	//以serviceName@@pkg作为key,json作为value注册zk
    	registMServiceInfo(type, serviceInfoMap,"/runtime/serviceviewcatalog");
    }
    
    /**
     * Writes each definition under root + cluster name + zkPath, with the service name as the node
     * name. Each service gets its own task with no initial delay that repeats every 300 minutes,
     * so the node is rewritten periodically. A serialization failure skips only that service.
     */
    private void registMServiceDefine(String type, Map<String, MServiceDefineMeta> serviceDefineMap,String zkPath) {
    	try {
            String servicecatalogAddr = getZKAddr();
            String appIdPath = ZKFactory.getZkRootPath(servicecatalogAddr)
                    + Instance.getClusterName() + zkPath;

            serviceDefineMap.forEach((k, define) -> {
	    		String jsonValue = null;
	    		try {
	    			jsonValue = JSONUtils.toString(define, true);
	    		}catch(IOException e1) {
	    			SafeLogUtils.error(this.getClass(), "", e1);
	    			return ;
	    		}
	    		// The node name comes from the definition's own service name, not from the map
	    		// key.
	    		String nodePath = appIdPath + "/" + define.getServiceName();
	    		
	            es.scheduleWithFixedDelay(new RegistryRunner(appIdPath, nodePath, servicecatalogAddr,
	            		jsonValue, Instance.getInstanceId()), 0L, 300L, TimeUnit.MINUTES);
	    	});
        } catch (Exception e) {
            log.error("ZookeeperServiceCatalog registryToZk error", e);
        }	
    }
    
    private void registMServiceInfo(String type, Map<String, MServiceInfo> serviceInfoMap,String zkPath) {
    	try {
    		String serviceCatalogAddr = getZKAddr();
            String appIdPath = ZKFactory.getZkRootPath(serviceCatalogAddr)
                    + Instance.getClusterName() + zkPath;
            serviceInfoMap.forEach((k, info) -> {
	    		String jsonValue = null;
	    		try {
	    			jsonValue = JSONUtils.toString(info, true);
	    		}catch(IOException e1) {
	    			SafeLogUtils.error(this.getClass(), "", e1);
	    			return ;
	    		}
	    		// Node names take the form serviceName@@pkg, e.g. "UserService@@kd.x.y".
	    		// SeviceCatalogManager splits them on "@@" to find the package.
	    		String nodePath = appIdPath + "/" + info.getServiceName() + "@@" + info.getPkg();
	    		
	            es.scheduleWithFixedDelay(new RegistryRunner(appIdPath, nodePath, serviceCatalogAddr,
	            		jsonValue, Instance.getInstanceId()), 0L, 300L, TimeUnit.MINUTES);
	    	});
        } catch (Exception e) {
            log.error("ZookeeperServiceCatalog registryToZk error", e);
        }	
    }
	
	/**
	 * With discovery type "zookeeper", the order of preference is the configured register URL,
	 * then the dubbo.registry.address system property, then configUrl. Any other type reads
	 * configUrl through SystemProperties.getWithEnv. The result is null if none of these is set.
	 */
	private String getZKAddr() {
		String zkAddr = null;
		String discoveryType = MserviceAssemblyConfig.getMserviceDiscoveryType();
		if ("zookeeper".equals(discoveryType)) {
			zkAddr = MserviceConfigUtil.getRegisterUrlByType(discoveryType);
			if (zkAddr == null) {
				zkAddr = System.getProperty("dubbo.registry.address");
				if (zkAddr == null) {
					zkAddr = System.getProperty("configUrl");
				}
			}
		} else {
			zkAddr = SystemProperties.getWithEnv("configUrl");
		}
		return zkAddr;
	}


}
