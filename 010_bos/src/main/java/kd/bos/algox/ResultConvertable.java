/*
 * Opt-in flag; implementers needing row conversion override this false default.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public interface ResultConvertable {
    
    default boolean needConvertRow() {
        return false;
    }

}
