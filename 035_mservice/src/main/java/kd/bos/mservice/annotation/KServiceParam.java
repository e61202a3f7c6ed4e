package kd.bos.mservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.bos.mservice.spi.define.JavaType;

/**
 * MService服务的方法参数中，不修饰对应body和head的剩余参数
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.PARAMETER})
@Documented
public @interface KServiceParam {
   
    /**
     * 参数名
     */
    public String paramName();
    
    /**
     * 参数的类型，用于具体的编码和解码
     */
    public JavaType paramType();
}
