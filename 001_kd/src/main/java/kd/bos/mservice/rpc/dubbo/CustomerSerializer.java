/*
 * Runtime-visible type annotation naming the CustomSerializable class for the annotated type;
 * CustomeSerializableProvider reads it.
 */
package kd.bos.mservice.rpc.dubbo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target (ElementType.TYPE)
public @interface CustomerSerializer {
    String className() default "kd.bos.mservice.rpc.dubbo.JDKDefaultSerializable";
}
