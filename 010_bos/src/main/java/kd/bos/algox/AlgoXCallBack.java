/*
 * Callback with one hook for success and one that receives the failure's exception.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface AlgoXCallBack {
    void onFinished();

    void onFailed(Exception e);
}
