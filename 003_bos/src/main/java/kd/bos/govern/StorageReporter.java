package kd.bos.govern;

/**
 * 存储报告器。
 */
public interface StorageReporter {
    /**
     * 批量报告
     * @param obj
     */
    public void reporter( GovernPoJo... obj );
    /**
     * 报告
     * @param obj
     */
    public void reporter( GovernPoJo obj );
}
