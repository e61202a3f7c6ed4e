/*
 * Serializable holder for one CallbackInfo, with no serialVersionUID declared, so the JVM derives
 * one from the class shape.
 */
package kd.bos.kdtx.common.dto;

import java.io.Serializable;

import kd.bos.kdtx.common.entity.CallbackInfo;

public class TxInvokerAttachment implements Serializable {

    private CallbackInfo callbackInfo;


    public CallbackInfo getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(CallbackInfo callbackInfo) {
        this.callbackInfo = callbackInfo;
    }
}
