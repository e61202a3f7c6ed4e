package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the SDK module that a {@link kd.sdk.module.Module} class registers.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SdkModule {

    /**
     * @return 模块名称
     */
    String name();

    /**
     * @return 模块描述
     */
    String desc() default "";
}
