package kd.bos.mservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MService服务的基本注解，用于声明该类为注册到Kingdee容器中的一个组件 <br>
 *  可用于服务的接口类定义
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE })
@Documented
public @interface KService {

    /**
     * 模块组名,用于handler 的路径
     */
    public String group();
	
    /**
     * 服务名称
     */
    public String name();
    
    /**
     * 服务所属的appid
     */
    public String[] appIds();
    
    /**
     * 服务说明
     */
    public String description() default "javaobj";
    
    /**
     * 服务支持的传输协议
     */
    public String[] transprotocalType() default {"rpc"};
    
    /**
     * 数据编码方式，如:Xml,Json,Httpform,raw等
     */
    public String[] dataCodec();
}
