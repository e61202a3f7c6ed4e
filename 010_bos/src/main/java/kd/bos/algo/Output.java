package kd.bos.algo;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 返回算法计算结果。
 * <br/>
 * 算法框架为每一个分区提供一个 Output 实例用于收集处理完的数据。
 * <br/>
 * 通过 {@link #isSingleParallel()} 返回 True, Output 将收到一个完整的数据集。该操作可能会导致 OOM，请谨慎使用。
 */
@SdkPublic
public interface Output extends Serializable {

	/**
	 * 获取输出行元信息。
	 * @return Output 的行元信息
	 */
	RowMeta getRowMeta();

	/**
	 * 是否单分区处理，返回 true 时，大数据量可能导致 OOM。
	 * @return 是否是单分区处理
	 */
	boolean isSingleParallel();
}
