/*
 * Serializable SDK result of a distributed transaction call. It bundles the global outcome, the
 * per-branch results, a callback class name with a flag for whether that class is an inner class,
 * and the xid. Setters are marked SdkInternal, and getters are public.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 分布式事务调用返回的结果包装
 */
@SdkPublic
public class DtxResult implements Serializable {

    /**
     * 全局事务返回结果信息
     */
    private DtxGlobalResult dtxGlobalResult;

    /**
     * 分支事务返回结果信息
     */
    private List<DtxBranch> branchList;

    /**
     * 回调函数类
     */
    private String callbackClassName;

    /**
     * callbackClassName 对应的类是否是内部类
     */
    private boolean isInnerClass;

    private String xid;

    public DtxGlobalResult getDtxGlobalResult() {
        return dtxGlobalResult;
    }

    @SdkInternal
    public void setDtxGlobalResult(DtxGlobalResult dtxGlobalResult) {
        this.dtxGlobalResult = dtxGlobalResult;
    }

    /**
     * Null until setBranchList is called, since the field has no default list.
     */
    public List<DtxBranch> getBranchList() {
        return branchList;
    }

    @SdkInternal
    public void setBranchList(List<DtxBranch> branchList) {
        this.branchList = branchList;
    }

    public String getCallbackClassName() {
        return callbackClassName;
    }

    @SdkInternal
    public void setCallbackClassName(String callbackClassName) {
        this.callbackClassName = callbackClassName;
    }

    public String getXid() {
        return xid;
    }

    @SdkInternal
    public void setXid(String xid) {
        this.xid = xid;
    }

    /**
     * The getter and setter are named from isInnerClass without its is prefix, so under JavaBeans
     * naming the property reads as innerClass.
     */
    public boolean isInnerClass() {
        return isInnerClass;
    }

    @SdkInternal
    public void setInnerClass(boolean innerClass) {
        isInnerClass = innerClass;
    }
}
