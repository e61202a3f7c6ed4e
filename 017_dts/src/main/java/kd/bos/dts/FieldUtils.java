/*
 * Sets a named field on an object by reflection, searching the object's class and then its
 * superclasses, and caches each field it finds.
 */
package kd.bos.dts;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 反射设置字段值
 */
public class FieldUtils {
	
	//缓存
	private static Map<String,Field> fieldMap = new ConcurrentHashMap<>();

	public static void setFiledValue(String filedName,final Object obj,Object value) {
		if(null == obj) {
    		return ;
    	}
    	
    	// The cache key joins class name and field name with no separator.
    	String filedKey = obj.getClass().getName() + filedName;
    	Field field = fieldMap.get(filedKey);
    	if(field == null) {
    		// The search runs under the class lock. A field that is not found is not cached, so
    		// the search repeats on every call.
    		synchronized(FieldUtils.class) {
    			
    			Class<?> clazz = obj.getClass();
    			while(clazz != Object.class) {//循环向上转型，获取对象的DeclaredField   
    				try {   
    		            field = clazz.getDeclaredField(filedName);
    		            break;
    		        } catch(Exception e) {        
    		        	//当前类没有该字段，继续查找父类
    		        }
    				clazz = clazz.getSuperclass();
    			}
    			if( field != null) {
    				fieldMap.put(filedKey, field);
    			}
    		}
    	}
    	// When no class in the chain declares the field, this returns without setting anything.
    	if(field == null) {
    		return ;
    	}
        field.setAccessible(true);  
        try {  
            field.set(obj, value);  
            return ;
        } catch(Exception e) {  
        	// Access or type failures are rethrown as IllegalStateException.
        	throw new IllegalStateException("set filed exception :" + e.getMessage(),e);
        } 
    	
    }
	
	
}
