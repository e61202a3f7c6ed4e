package kd.bos.mservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MService服务的方法参数中，修饰对应http的body元素<br>
 *  可用于服务的接口类定义，具体的参数对象，最大支持1个此注解，修饰在该注解之上的类型将决定http协议中body元素的值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.PARAMETER})
@Documented
public @interface KServiceBody {
    
}
