/*
 * Slow-operation logging with two paths. The one-argument log forwards to a registered subclass's
 * log0 and is dropped when none is set. The varargs log writes through SLF4J at a level chosen
 * once from the slowlogger.level system property.
 */
package kd.bos.slowlog;

/**
 * 慢日志记录类。
 * <p>
 */
public abstract class SlowLogger {
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SlowLogger.class);
    private static final String LEVEL = System.getProperty("slowlogger.level","error");//warn,error,info,debug
	/**
	 * 日志记录单例，这里也必然只有单例；
	 */
	private static SlowLogger instance;
	
	public static void setInstance(SlowLogger logger){
	    instance = logger;
	}
	
	public static void log(String message){
	    if(instance != null)
	        instance.log0(message);
	}
	
	protected abstract void log0(String message);
	
	/**
	 * 日志记录用的；
	 */
	public static void log(String message, Object... args) {
	    // Matching is case-insensitive; any value other than warn, info or debug, including the
	    // default, logs at error.
	    if ("warn".equalsIgnoreCase(LEVEL)){
            logger.warn(message,args);
        }else if ("info".equalsIgnoreCase(LEVEL)){
            logger.info(message,args);
        }else if ("debug".equalsIgnoreCase(LEVEL)){
            logger.debug(message,args);
        }else {
            logger.error(message,args);
        }
	}
}
