/*
 * Serializable SDK bean describing one branch of a transaction: its resource, its registration
 * order and the response it returned. The three setters are marked SdkInternal for use inside the
 * SDK, while the getters are public.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DtxBranch implements Serializable {
    /**
     * 子事务执行标识
     */
    private String resource;
    /**
     * 注册序
     */
    private int registrySeq;

    /**
     * 子事务执行返回结果传递
     */
    private DtxResponse dtxResponse;

    public String getResource() {
        return resource;
    }

    @SdkInternal
    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getRegistrySeq() {
        return registrySeq;
    }

    @SdkInternal
    public void setRegistrySeq(int registrySeq) {
        this.registrySeq = registrySeq;
    }

    public DtxResponse getDtxResponse() {
        return dtxResponse;
    }

    @SdkInternal
    public void setDtxResponse(DtxResponse dtxResponse) {
        this.dtxResponse = dtxResponse;
    }
}
