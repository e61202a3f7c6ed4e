/*
 * Marker for serializable branch responses, with a default method that renders the implementing
 * object as JSON.
 */
package kd.bos.kdtx.common.invoke;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 分布式事务返回结果传递
 */
@SdkPublic
public interface DtxResponse extends Serializable {
    default String toJsonString(){
        // Returns null instead of throwing when JSONUtils fails with an IOException.
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
           return null;
        }
    }
}
