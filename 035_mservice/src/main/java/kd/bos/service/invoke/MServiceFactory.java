package kd.bos.service.invoke;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;

/**
 * Finds the service defines that the MServiceDefineSPI providers declare.
 */
public class MServiceFactory {

	private static volatile Map<String, MServiceDefineMeta> defineByPath;

	/**
	 * The define that declares a method on this request path, or null.
	 */
	public static MServiceDefineMeta getServiceDefineByPath(String path) {
		return getDefineByPath().get(path);
	}

	private static Map<String, MServiceDefineMeta> getDefineByPath() {
		if (defineByPath == null) {
			synchronized (MServiceFactory.class) {
				if (defineByPath == null) {
					Map<String, MServiceDefineMeta> map = new HashMap<>();
					for (MServiceDefineSPI spi : ServiceLoader.load(MServiceDefineSPI.class)) {
						for (MServiceDefineMeta define : spi.loadMetaDefine().values()) {
							for (MServiceDefineMeta.MethodDefine method : define.getMethods()) {
								if (method.getServiceMethodPath() != null) {
									map.put(method.getServiceMethodPath(), define);
								}
							}
						}
					}
					defineByPath = map;
				}
			}
		}
		return defineByPath;
	}
}
