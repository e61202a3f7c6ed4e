package kd.bos.mservice.sdk.extension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自动激活的扩展: {@link SdkExtensionFactory#getActivateExtension} 只返回带此注解且激活的实现。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Activate {

	/**
	 * 激活条件: 每项为 {@code ${属性名}} 占位符(或字面值), 取值后都为 true 才激活; 为空时总是激活。
	 */
	String[] value() default {};

	/**
	 * 顺序, 小的在前。
	 */
	int order() default 0;
}
