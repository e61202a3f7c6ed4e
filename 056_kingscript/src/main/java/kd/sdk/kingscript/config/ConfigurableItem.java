/*
 * Marks system property names, configuration types or methods as configurable; it is retained at
 * runtime, so it can be read through reflection.
 */
package kd.sdk.kingscript.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注可配置项(系统属性名、配置接口或配置方法)
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConfigurableItem {

    // Required description of the item; it has no default.
    String desc();
}
