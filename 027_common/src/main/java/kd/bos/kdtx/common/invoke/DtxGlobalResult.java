/*
 * Serializable SDK bean with two flags reporting whether the global transaction committed or
 * rolled back. Both flags stay false until the SdkInternal setters run.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DtxGlobalResult implements Serializable {

    /**
     * 全局事务是否提交
     */
    private boolean committed;

    /**
     * 全局事务是否回滚
     */
    private boolean rollbacked;

    public boolean isCommitted() {
        return committed;
    }

    @SdkInternal
    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public boolean isRollbacked() {
        return rollbacked;
    }

    @SdkInternal
    public void setRollbacked(boolean rollbacked) {
        this.rollbacked = rollbacked;
    }
}
