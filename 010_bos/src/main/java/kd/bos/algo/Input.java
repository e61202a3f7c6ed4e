package kd.bos.algo;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 *
 * 数据输入
 */
@SdkPublic
public interface Input extends Serializable {

    /**
     * {@link #getRowMeta()} 可能为 null，需要在第一个 {@link Row} 输出前通知下游节点。
     * 通知操作会在 {@link #getRowMeta} 返回非空时触发（如果已经通知，则不重复触发）。
     */
    RowMeta getRowMeta();
}
