/*
 * Runtime type annotation that names the RabbitmqAction class a processor handles; ActionFactory
 * reads it reflectively.
 */
package kd.bos.eye.api.mq.rabbit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)  
@Retention(RetentionPolicy.RUNTIME)  
public @interface Action {

	public Class<?> value();
}
