package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用来给一些类命名, 作用在那些不能修改源码的类上
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SdkScriptWrapper {

    /**
     * @return 生成的脚本对象名称
     */
    String scriptName() default "";

    /**
     * @return 生成的脚本对象接口的类
     */
    Class<?> javaType() default Object.class;

    /**
     * @return 是否包含子类
     */
    boolean includeSubTypes() default false;

    /**
     * @return 共享来源
     */
    String sharedOf() default "sharedOf";

    /**
     * @return 是否只绑定public方法，默认为true
     */
    boolean boundPublic() default true;

}
