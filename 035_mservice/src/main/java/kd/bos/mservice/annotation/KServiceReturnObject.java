package kd.bos.mservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.bos.mservice.spi.define.JavaType;

/**
 * MService服务的方法返回值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
@Documented
public @interface KServiceReturnObject {
    
    /**
     * 返回值类型，最好使用java的基本类型
     */
    public JavaType returnType();
}
