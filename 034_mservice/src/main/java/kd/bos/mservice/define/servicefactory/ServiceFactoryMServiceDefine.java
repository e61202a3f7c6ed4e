/*
 * Builds RPC service definitions by reading the static name-to-implementation map of several
 * ServiceFactory classes by reflection. loadMetaDefine first reads the base bos factory, then one
 * factory per app from the cluster's app-to-cloud mapping. Each factory goes through
 * doTransformServiceFactory, which writes into the same result map. Only implementation classes
 * named in the loader's set for type "servicefactory" become definitions. Each definition gets the
 * rpc protocol and the javaobj codec, and one method entry per public declared method.
 */
package kd.bos.mservice.define.servicefactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.instance.Cluster;
import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.JavaType;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;

public class ServiceFactoryMServiceDefine implements MServiceDefineSPI {

    @Override
    public Map<String, MServiceDefineMeta> loadMetaDefine() {
        //判断需要创建的服务
        Set<String> serviceNameSet = KServiceProviderLoader.loadKservice(this.type(), this.getClass().getClassLoader());

        Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<>();

        String bosGroup="bos";
        String bosCloud="bos";
        String bosServiceFactoryClassName = "kd.bos.service.ServiceFactory";

        // The bos factory goes in first, so an app factory whose definition has the same
        // getServiceName key replaces it through HashMap.put.
        doTransformServiceFactory(serviceNameSet, serviceDefineMap, bosGroup, bosCloud, bosServiceFactoryClassName);

        Map<String, String> cloudAppMap = Cluster.getCloudAppidMapping();

        for (Map.Entry<String, String> entry : cloudAppMap.entrySet()) {
            String appId = entry.getKey();
            // For an entry with key "gl" and value "FI", the class read is
            // kd.fi.gl.servicehelper.ServiceFactory. The unlowered key "gl" is what gets passed on
            // as the appId.
            String cloud = entry.getValue().toLowerCase();
            String packageName = "kd." + cloud.toLowerCase() + "." + appId.toLowerCase() + ".servicehelper";
            String className = packageName + ".ServiceFactory";

            doTransformServiceFactory(serviceNameSet, serviceDefineMap, entry.getKey(), cloud, className);
        }

        return serviceDefineMap;
    }

    /**
     * Adds one definition to serviceDefineMap for each serviceMap entry whose implementation class
     * is in serviceNameSet and can be loaded. The group is cloud + "." + appId.
     */
    private void doTransformServiceFactory(Set<String> serviceNameSet, Map<String, MServiceDefineMeta> serviceDefineMap, String appId, String cloud, String className) {
        try {
            Class<?> serviceFactoryClass = Class.forName(className);

            Field field = serviceFactoryClass.getDeclaredField("serviceMap");
            field.setAccessible(true);
            // The field is static, so it is read with a null target. It maps service names to
            // implementation class names.
            Map<String, String> map = (Map<String, String>) field.get(null);

            map.forEach((serviceName, serviceImplClass)-> {
                // 不在需要创建的里面
                if (!serviceNameSet.contains(serviceImplClass)) {
                    return;
                }

                Class<?> mserviceDefineClass = null;
                try {
                    mserviceDefineClass = Class.forName(serviceImplClass);
                } catch (Exception e) {
                    // An implementation class that cannot be loaded is skipped, and the remaining
                    // entries are still processed.
                    return;
                }

                MServiceDefineMeta mdm = new MServiceDefineMeta();
                mdm.setServiceGroupAndName(cloud+ "." + appId, serviceName);
                Class<?>[] serviceInterface = mserviceDefineClass.getInterfaces();
                if (serviceInterface.length > 0) {
                    // Only the first directly implemented interface is recorded; a class with no
                    // interfaces gets none.
                    mdm.setServiceInterface(serviceInterface[0].getName());
                }

                mdm.setServiceImplClass(serviceImplClass);
                mdm.setAppIds(new String[]{appId});

                mdm.addTransProtocolTypes("rpc");

                mdm.addDataCodecs("javaobj");

                serviceDefineMap.put(mdm.getServiceName(), mdm);
                Method[] methods = mserviceDefineClass.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    // Only public methods declared on the class itself are exposed; inherited
                    // methods are not listed by getDeclaredMethods.
                    if (!Modifier.isPublic(methods[i].getModifiers())) {
                        continue;
                    }

                    methods[i].getAnnotatedReturnType();

                    MServiceDefineMeta.MethodDefine mDefine = new MServiceDefineMeta.MethodDefine();

                    mdm.addMethod(mDefine);
                    mDefine.setServiceMethodName(methods[i].getName());
                    mDefine.setServiceMethodDesc("这是" + methods[i].getName() + "方法");

                    mDefine.setServiceMethodReturnObjectType(methods[i].getGenericReturnType().getTypeName());

                    Parameter[] parameters = methods[i].getParameters();
                    for (Parameter params : parameters) {
                        if (params == null) {
                            continue;
                        }
                        MServiceDefineMeta.ParamDefine pd = new MServiceDefineMeta.ParamDefine();

                        // These names are real source names only if the class was compiled with
                        // parameter names kept; otherwise Java reports arg0, arg1 and so on.
                        pd.setName(params.getName());
                        pd.withType(JavaType.getType(params.getParameterizedType().getTypeName()));

                        mDefine.addServiceMethodParam(pd);
                    }
                    methods[i].getAnnotatedReturnType();
                }
            });
        } catch (Exception e) {
        } catch (Error e) {

        }
    }

    @Override
    public String type() {
        return "servicefactory";
    }

}
