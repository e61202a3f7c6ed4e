/*
 * Supplies service definitions for JAX-RS resource classes. The class names registered under the
 * "jaxrs" type are loaded, and each class's Path annotation and its Path-annotated methods become
 * metadata with http transport and json codec. Each class's simple name serves as both the service
 * name and the interface name under the group "jaxrs".
 */
package kd.bos.mservice.define.jersey;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.JavaType;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineMeta.MethodDefine;
import kd.bos.mservice.spi.define.MServiceDefineMeta.ParamDefine;
import kd.bos.mservice.spi.define.MServiceDefineSPI;

/*
 * jaxrs 服务定义
 */
public class JerseyMServiceDefine implements MServiceDefineSPI {

	@Override
	public String type() {
		return "jaxrs";
	}

	@Override
	public Map<String, MServiceDefineMeta> loadMetaDefine() {
		// type() is also the key used to look up the registered class names, so the two stay tied
		// together. Names that cannot be loaded are skipped silently.
		Set<String> serviceNames = KServiceProviderLoader.loadKservice(type(), getClass().getClassLoader());
		Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<String, MServiceDefineMeta>();

		serviceNames.forEach(mserviceDefineClassStr -> {
			Class<?> mserviceDefineClass = null;
			try {
				mserviceDefineClass = Class.forName(mserviceDefineClassStr);
			} catch (Exception e) {
				return;
			}

			Path path = mserviceDefineClass.getAnnotation(Path.class);
			MServiceDefineMeta mdm = new MServiceDefineMeta();

			String url = path.value();
			mdm.setServiceGroupAndName("jaxrs", mserviceDefineClass.getSimpleName());
			mdm.setServiceImplClass(mserviceDefineClass.getName());
			mdm.setAppIds(new String[] { "*" });
			mdm.setServiceDesc(url);
			mdm.setServiceInterface(mserviceDefineClass.getSimpleName());
			mdm.addTransProtocolTypes("http");
			mdm.addDataCodecs("json");
			serviceDefineMap.put(mdm.getServiceName(), mdm);
			Method[] methods = mserviceDefineClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].isAnnotationPresent(Path.class)) {
					Path methodPath = methods[i].getAnnotation(Path.class);
					MethodDefine mDefine = new MethodDefine();
					mdm.addMethod(mDefine);
					mDefine.setServiceMethodName(methods[i].getName());
					// Class and method paths are concatenated with no separator added, e.g.
					// "/order" and "/list" give "/order/list", while "/order" and "list" give
					// "/orderlist".
					mDefine.setServiceMethodPath(url + methodPath.value());
					mDefine.setServiceMethodDesc(methods[i].getName());

					Parameter[] parameters = methods[i].getParameters();
					for (int j = 0; j < parameters.length; j++) {
						QueryParam[] rp = parameters[j].getAnnotationsByType(QueryParam.class);
						ParamDefine pd = new ParamDefine();
						// getAnnotationsByType returns an empty array rather than null when no
						// QueryParam is present, so the length check decides between the
						// QueryParam value and the reflected parameter name.
						pd.setName(rp != null && rp.length != 0 ? rp[0].value() : parameters[j].getName());
						// The generic type name is passed, e.g. "java.util.List<java.lang.String>"
						// rather than "java.util.List".
						pd.withType(JavaType.getType(parameters[j].getParameterizedType().getTypeName()));
						mDefine.addServiceMethodParam(pd);
					}
				}
			}
		});

		return serviceDefineMap;
	}

}
