/*
 * Read at runtime from the client interface; value() lets a client carry the annotation yet turn
 * the route off.
 */
package kd.bos.mservice.rpc.feign.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a Feign client interface: whether its calls go through the converter endpoint
 * ({@code /kdConverterServiceRequest}) with app ids turned into app names.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableTianShuInvoke {

	/**
	 * Defaults to true, so the bare annotation turns the route on.
	 */
	boolean value() default true;
}
