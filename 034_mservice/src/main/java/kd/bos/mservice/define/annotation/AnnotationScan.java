/*
 * Builds service definitions by reflection from a set of class names. Each class that loads is
 * read through its KService annotation for group, name, app ids, description, codecs and transport
 * protocols. Its own declared methods marked KServiceMethod become method entries with paths and
 * parameter lists. The result maps each definition's service name to its metadata, and nothing is
 * kept between calls.
 */
package kd.bos.mservice.define.annotation;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.mservice.annotation.KService;
import kd.bos.mservice.annotation.KServiceMethod;
import kd.bos.mservice.annotation.KServiceParam;
import kd.bos.mservice.spi.define.JavaType;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineMeta.MethodDefine;
import kd.bos.mservice.spi.define.MServiceDefineMeta.ParamDefine;

public class AnnotationScan {
	/**
	 * Class names that fail to load are skipped without any log. A later class whose
	 * getServiceName() equals an earlier one's replaces it in the returned map.
	 */
	public static Map<String, MServiceDefineMeta> scan(Set<String> serviceNames) {
		Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<String, MServiceDefineMeta>();

		serviceNames.forEach(mserviceDefineClassStr -> {
			Class<?> mserviceDefineClass = null;
			String group, name;
			try {
				mserviceDefineClass = Class.forName(mserviceDefineClassStr);
			} catch (Exception e) {
				return;
			}
			KService kservice = mserviceDefineClass.getAnnotation(KService.class);
			group = kservice.group();
			name = kservice.name();
			String[] appIds = kservice.appIds();
			MServiceDefineMeta mdm = new MServiceDefineMeta();
			mdm.setServiceGroupAndName(group, name);
			mdm.setServiceImplClass(mserviceDefineClass.getName());
			mdm.setRegisterOrginalInteface(true);
			// Only the first interface the class directly implements is recorded; a class that
			// implements none leaves the interface unset.
			Class<?>[] serviceInterface = mserviceDefineClass.getInterfaces();
			if (serviceInterface.length > 0) {
				mdm.setServiceInterface(serviceInterface[0].getName());
			}
			mdm.setAppIds(appIds);
			mdm.setServiceDesc(kservice.description());

			String[] dataCodecTypes = kservice.dataCodec();
			for (String codecType : dataCodecTypes) {
				mdm.addDataCodecs(codecType);
			}

			String[] transprotocalTypes = kservice.transprotocalType();
			for (String transprotocalType : transprotocalTypes) {
				mdm.addTransProtocolTypes(transprotocalType);
			}

			serviceDefineMap.put(mdm.getServiceName(), mdm);
			// getDeclaredMethods covers only methods declared on this class itself, so annotated
			// methods inherited from a superclass are not scanned.
			Method[] methods = mserviceDefineClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].isAnnotationPresent(KServiceMethod.class)) {
					methods[i].getAnnotatedReturnType();
					KServiceMethod kserviceMethod = methods[i].getAnnotation(KServiceMethod.class);
					MethodDefine mDefine = new MethodDefine();
					mdm.addMethod(mDefine);
					mDefine.setServiceMethodName(kserviceMethod.name());
					// The path joins the KService name and the KServiceMethod name, e.g. service
					// name "order" and method name "save" give "/order/save".
					mDefine.setServiceMethodPath("/" + name + "/" + mDefine.getServiceMethodName());
					mDefine.setServiceMethodDesc(kserviceMethod.description());
					mDefine.setServiceMethodReturnObjectType(methods[i].getGenericReturnType().getTypeName());
					Parameter[] params = methods[i].getParameters();
					for (Parameter param : params) {
						KServiceParam kserviceparams = param.getAnnotation(KServiceParam.class);
						// An annotated parameter takes its name and type from the annotation.
						// Otherwise the reflected name is used, which is arg0, arg1 and so on
						// unless the class was compiled with parameter names, and the type comes
						// from the erased class name.
						if (kserviceparams != null) {
							ParamDefine pd = new ParamDefine();
							pd.setName(kserviceparams.paramName());
							pd.withType(kserviceparams.paramType());
							mDefine.addServiceMethodParam(pd);
						} else {
							ParamDefine pd = new ParamDefine();
							pd.setName(param.getName());
							pd.withType(JavaType.getType(param.getType().getName()));
							mDefine.addServiceMethodParam(pd);
						}
					}
					methods[i].getAnnotatedReturnType();
				}
			}
		});

		return serviceDefineMap;
	}
}
