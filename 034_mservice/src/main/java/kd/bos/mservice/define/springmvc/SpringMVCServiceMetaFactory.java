/*
 * Turns one Spring MVC controller class into an HTTP/json service definition. It uses a single
 * shared BosRequestMappingHandlerMapping to check that the class is a handler, detect its mapped
 * methods and list them with their URIs. Each listed method becomes a method entry with its path,
 * return type and parameters. @RequestParam names and required flags take priority over Java
 * parameter names.
 */
package kd.bos.mservice.define.springmvc;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

import kd.bos.mservice.spi.define.JavaType;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;

public class SpringMVCServiceMetaFactory {

    /**
     * One static instance serves every call, so handler detection from earlier classes lives in
     * the same mapping object.
     */
    private static final BosRequestMappingHandlerMapping bosHandlerMapping = new BosRequestMappingHandlerMapping();

    protected static MServiceDefineMeta createMServiceDefineMeta(String serviceName) {
        Class<?> mserviceDefineClass = null;
        try {
            mserviceDefineClass = Class.forName(serviceName);
        } catch (ClassNotFoundException e) {
            // A missing class is not treated as "not a service"; it aborts the caller with an
            // unchecked exception.
            throw new RuntimeException(e);
        }

        if (mserviceDefineClass == null || !bosHandlerMapping.isHandler(mserviceDefineClass)) {
            // Classes the mapping does not accept as handlers yield null rather than a definition.
            return null;
        }
        Class<?>[] interfaces = mserviceDefineClass.getInterfaces();
        bosHandlerMapping.detectHandlerMethods(mserviceDefineClass);
        List<BosRequestMappingHandlerMapping.MserviceUriMethod> mserviceUriMethods = bosHandlerMapping.getBosUriMethods(serviceName);

        MServiceDefineMeta mdm = null;
        // The definition is built only when the first URI method is seen, so a handler with no
        // mapped methods also returns null.
        boolean hasAddInterfaceMservice = false;
        for (BosRequestMappingHandlerMapping.MserviceUriMethod mserviceUriMethod : mserviceUriMethods) {
            if (!hasAddInterfaceMservice) {
                hasAddInterfaceMservice = true;
                mdm = new MServiceDefineMeta();
                // A class OrderController implementing IOrderService is named "IOrderService";
                // without interfaces it would be "OrderController". The appId "*" is applied to
                // all apps.
                mdm.setServiceGroupAndName(null, interfaces.length > 0 ? interfaces[0].getSimpleName() : mserviceDefineClass.getSimpleName());
                mdm.setServiceImplClass(serviceName);
                mdm.setAppIds(new String[]{"*"});
                mdm.setServiceDesc(mserviceDefineClass.getName());
                mdm.setServiceInterface(interfaces.length > 0 ? interfaces[0].getName() : mserviceDefineClass.getName());
                mdm.addTransProtocolTypes("http");
                mdm.addDataCodecs("json");
            }

            HandlerMethod handlerMethod = mserviceUriMethod.getHandlerMethod();
            Method method = handlerMethod.getMethod();
            String path = mserviceUriMethod.getOriginalUri();
            MServiceDefineMeta.MethodDefine methodDefine = new MServiceDefineMeta.MethodDefine();
            mdm.addMethod(methodDefine);
            methodDefine.setServiceMethodName(method.getName());
            methodDefine.setServiceMethodPath(path);
            methodDefine.setServiceMethodDesc(handlerMethod.getShortLogMessage() + ",path: " + path);

            methodDefine.setServiceMethodReturnObjectType(method.getGenericReturnType().getTypeName());

            // 处理请求参数
            Parameter[] parameters = method.getParameters();

            for (int i = 0; i < parameters.length; i++) {
                MServiceDefineMeta.ParamDefine pd = new MServiceDefineMeta.ParamDefine();
                if (parameters[i].isAnnotationPresent(RequestParam.class)) {
                    RequestParam[] rp = parameters[i].getAnnotationsByType(RequestParam.class);
                    // value wins over name. @RequestParam(name="id") gives "id", and an annotation
                    // with neither set falls back to the Java parameter name.
                    String rpName = rp[0].value().isEmpty() ? rp[0].name() : rp[0].value();
                    pd.setName(rpName.isEmpty() ? parameters[i].getName() : rpName);
                    pd.setRequired(rp[0].required());
                } else {
                    // Parameters without @RequestParam keep the default required setting of
                    // ParamDefine.
                    pd.setName(parameters[i].getName());
                }

                pd.withType(JavaType.getType(parameters[i].getParameterizedType().getTypeName()));

                methodDefine.addServiceMethodParam(pd);
            }
        }
        return mdm;
    }
}
