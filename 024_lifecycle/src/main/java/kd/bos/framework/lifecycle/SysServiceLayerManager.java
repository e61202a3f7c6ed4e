/*
 * Acts as a static facade: every method looks up the current layer again through
 * getSysServiceLayer and forwards one call to it. A changed sysServiceLayer setting therefore
 * takes effect on the next call, and two successive calls can reach different layers if the
 * setting changes between them.
 */
package kd.bos.framework.lifecycle;

import kd.bos.extension.ExtensionFactory;
import kd.bos.util.SystemProperties;

/**
 * 按配置项 sysServiceLayer 选出服务层（扩展名：cosmic 默认，microkernel），
 * 注册于 META-INF/kd/extensions/kd.bos.framework.lifecycle.SysServiceLayer。
 * kd.bos.env.Env 按方法名反射调用 isMicroKernel、getConfigureClassName。
 */
public class SysServiceLayerManager {

	public static final String LAYER_KEY = "sysServiceLayer";

	public static final String DEFAULT_LAYER = "cosmic";

	/**
	 * 每次按当前配置取；同名扩展共享一个实例
	 */
	public static SysServiceLayer getSysServiceLayer() {
		String name = SystemProperties.getWithEnv(LAYER_KEY);
		// The name is trimmed, so " microkernel " finds the microkernel extension. An unset
		// setting falls back to "cosmic", while a blank setting is passed on as an empty name.
		return ExtensionFactory.getExtensionFacotry(SysServiceLayer.class)
				.getExtension(name == null ? DEFAULT_LAYER : name.trim());
	}

	public static Service[] loadService() {
		return getSysServiceLayer().loadService();
	}

	public static ServiceItem[] loadServiceItem() {
		return getSysServiceLayer().loadServiceItem();
	}

	public static boolean isRegisterDefaultInterface() {
		return getSysServiceLayer().isRegisterDefaultInterface();
	}

	public static String getConfigureClassName() {
		return getSysServiceLayer().getConfigureClassName();
	}

	public static boolean isNeedDebugModel() {
		return getSysServiceLayer().isNeedDebugModel();
	}

	public static boolean isMicroKernel() {
		return getSysServiceLayer().isMicroKernel();
	}

	public static String getWebReousrceXmlPath() {
		return getSysServiceLayer().getWebReousrceXmlPath();
	}
}
