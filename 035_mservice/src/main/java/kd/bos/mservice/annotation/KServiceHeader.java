package kd.bos.mservice.annotation;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MService服务的基本注解，用于描述接口中定义的http的请求头或响应头<br>
 * 
 * <br>
 * 最好成对出现，具体的内容有使用者自己提供接口实现
 * <br>
 */
@Target(value = {  })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface KServiceHeader {
    
    /**
     * 头部参数的名字，描述具体的消息头的标志字符
     */
    String name();
    
    /**
     * 描述该header的内容说明
     */
    String desc();
}
