package kd.bos.kdtx.common.idemponent.consts;

/**
 * 幂等校验请求状态
 */
public class ExecuteStatus {
    /**
     * 执行中
     */
    public static final String EXECUTING = "0";
    /**
     * 执行完成
     */
    public static final String COMPLETED = "1";
    /**
     * 执行异常
     */
    public static final String EXCEPTION = "2";


}
