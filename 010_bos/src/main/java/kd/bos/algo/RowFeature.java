package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * 行特征，行字段访问接口。
 */
@SdkPublic
public interface RowFeature {

    /**
     * 根据下标获取行的字段值。
     * @param index 字段下标
     * @return {@code Object} 字段值
     */
    Object get(int index);
}
