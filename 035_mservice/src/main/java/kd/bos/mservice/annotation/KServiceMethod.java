package kd.bos.mservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MService服务的方法注解，用于声明该方法作为一个操作暴露出来
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
@Documented
public @interface KServiceMethod {
	
    /**
     * 方法的名字，提供给客户端调用的
     */
    public String name();
    
    /**
     * 方法的说明
     */
    public String description();

    /**
     * 方法的路径
     *  如果在方法上加path，会拼接在group为handler注册路径上
     */
	public String path() default ""; 
}
