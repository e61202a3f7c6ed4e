/*
 * Exposes two process-wide facts: whether the isTianshu system property is set, and a service tag
 * that starts empty.
 */
package kd.bos.mservice.common;

public class ServiceEnv {
	public static final String ISTIANSHU_KEY = "isTianshu";
	
	public static boolean isTianShuService(){
		// Only the exact text "true" counts; an unset property gives null and so false.
		return Boolean.TRUE.toString().equals(System.getProperty(ISTIANSHU_KEY));
	}
	
    private static String serviceTag = "";
    
    public static String getServiceTag(){
    	return serviceTag;
    }
    
    public static void setServiceTag(String serviceTag){
    	ServiceEnv.serviceTag = serviceTag;
    }
}
