/*
 * Lets a function report the row layout its results will have.
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ResultAwarable {
    RowMeta getResultRowMeta();
}
