/*
 * Records that system boot has finished as a JVM-wide system property, so any code in the process
 * can check it without sharing an object. Only a setter is offered, so within this class the flag
 * only moves from false to true.
 */
package kd.bos.util;

/**
 * 流控工具类， 添加系统属性， 流控程序根据系统属性判断是否继续
 */
public class LimiterUtil {
    /** 标记系统启动完成 */
    public static final String SYSTEM_BOOT_FINISH = "limit.systemBoot.isFinish";

    /** 判断当前是否为 web rpc 调用 */
    public static final String IS_WEB_RPC = "limiter.is_web_rpc";

    /**
     * 标记系统启动完成
     */
    public static void setSystemBootFinish() {
        System.setProperty(SYSTEM_BOOT_FINISH, "true");
    }

    /**
     * 判断系统启动完成吗?
     * 
     * @return true : 系统启动完成 false : 系统还没初始化完成
     */
    public static boolean isSystemBootFinish() {
        // An unset property reads as false, so checks made before setSystemBootFinish report that
        // boot has not finished.
        return Boolean.parseBoolean(System.getProperty(SYSTEM_BOOT_FINISH, "false"));
    }

}
