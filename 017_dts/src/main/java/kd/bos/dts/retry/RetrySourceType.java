package kd.bos.dts.retry;

/**
 * Values serve as ThreadTruck keys in DtsRetryContext.
 */
public enum RetrySourceType {

    // 后台线程
    BACKGROUNDTASK,

    // 批量异常发送消息同步
    ASYNCSENDED,

    // 其他
    NORMAL
}
