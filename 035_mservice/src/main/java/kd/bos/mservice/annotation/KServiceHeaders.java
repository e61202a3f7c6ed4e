package kd.bos.mservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MService服务的基本注解，用于标注MService接口中定义的http的请求响应消息头<br>
 *  可用于服务的接口类定义上和服务接口的方法上 <br>
 *  类上定义则适用于该服务下所有方法，而方法上定义时只对方法生效
 */
@Target(value = { ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface KServiceHeaders {
    
   /**
    * 定义多个KServiceHeader
    */
   KServiceHeader[] value();
}
