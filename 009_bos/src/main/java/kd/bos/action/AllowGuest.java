/*
 * Runtime-retained marker annotation for methods; it has no members, so a method either carries it
 * or not.
 */
package kd.bos.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AllowGuest
{
	
}
