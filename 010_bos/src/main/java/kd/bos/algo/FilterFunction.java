package kd.bos.algo;

import kd.bos.algox.Function;
import kd.sdk.annotation.SdkPublic;

/**
 * 表达过滤条件的函数。
 */
@SdkPublic
public abstract class FilterFunction extends Function{

	/**
	 * Kept fixed so serialized instances stay compatible when this class changes.
	 */
	private static final long serialVersionUID = -3746993943906491913L;

	/**
	 * 测试该行是否符合筛选条件
	 * @param row 每行数据
	 * @return {@code boolean} 是否符合筛选条件
	 */
	public abstract boolean test(Row row);

}
