/*
 * Serializable user predicate on one RowX, inheriting the source row meta slot from Function.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class FilterFunction extends Function {
    private static final long serialVersionUID = 1L;

    /**
     * @return true:row保留,false:row去掉
     */
    public abstract boolean test(RowX row);
}
