package kd.sdk.lifecycle;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能描述: 标记一个回调需要释放的资源，采用方法级别，可重复标注
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ReleaseResources.class)
@Documented
public @interface ReleaseResource {

    /**
     * @return 将要释放的资源
     */
    String value();
}
