/*
 * Hands out one shared Rateofprogress per entity key and account, keeping them in a concurrent map
 * so repeated calls get the same instance.
 */
package kd.bos.dts.rateofprogress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;

/**
 * Rateofprogress实例工厂
 */
public class RateofprogressFactory {
	private static Map<String,Rateofprogress> m = new ConcurrentHashMap<>();
	
    /**
     * 获取同步进度实例
     * @param entityKey
     * @return
     */
    public static Rateofprogress get(String entityKey) {
    	// The type comes from a system property that defaults to "redis"; any other value throws
    	// KDException with DtsErrorCode.unsupport.
    	String type = System.getProperty(Rateofprogress.DTS_Rateofprogress_TYPE,"redis");
    	if("redis".equals(type)) {
        	String key = RateofprogressFactory.genKey(entityKey);
        	return m.computeIfAbsent(key, k->new RateofprogressRedisImpl(k));
    	}
    	throw new KDException(DtsErrorCode.unsupport,Rateofprogress.DTS_Rateofprogress_TYPE);
    }
    
    /*
     * 生成缓存的key值
     */
	private static String genKey(String entityKey) {
		// The account id of the current request is appended, so equal entity keys in different
		// accounts map to separate instances.
		return entityKey+RequestContext.get().getAccountId();
	}
}
