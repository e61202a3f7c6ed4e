/*
 * Returns the web.xml resource path by delegating to SysServiceLayerManager, with no caching or
 * change of its own.
 */
package kd.bos.service.web;

import kd.bos.framework.lifecycle.SysServiceLayerManager;

/**
 * The web.xml that the embedded web servers load: the classpath resource the service layer names.
 */
public class WebResourceUtils {

	public static String getWebReousrceXmlPath() {
		return SysServiceLayerManager.getWebReousrceXmlPath();
	}
}
