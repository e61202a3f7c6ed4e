/*
 * Makes the TempFileExtension named by a system property through its no-argument constructor. An
 * empty property, or a class that cannot be loaded or created, falls back to the default
 * implementation, and the failure is logged.
 */
package kd.bos.cache.tempfile;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 临时文件扩展 工厂类
 */
public class TempFileExtensionFactory {
    private static Log logger = LogFactory.getLog(TempFileExtensionFactory.class);
    private static final String CLASSNAME_KEY = "TempFileExtension.impl.classname";
    
    public static TempFileExtension get() {
    	String className = System.getProperty(CLASSNAME_KEY, "");
    	if (!className.isEmpty()) {
			try {
				return (TempFileExtension)Class.forName(className).newInstance();
			} catch (Exception t) {
				logger.error("init class " + className + " error:", t);
			} 
    	} 
    	
        return new DefaultTempFileExtensionImpl();
    }
}
