/*
 * Serializable base for user functions, carrying one source RowMeta; because the field is
 * protected, subclasses can read it directly.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public abstract class Function implements Serializable {
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
