package kd.bos.algo;

import kd.bos.algox.Function;
import kd.bos.algox.ResultAwarable;
import kd.sdk.annotation.SdkPublic;

/**
 * 表达 map 计算的函数。这里map所有的字段都放入一个数组作为返回值。
 */
@SdkPublic
public abstract class MapFunction extends Function implements ResultAwarable {

	/**
	 * Kept fixed for serialization; the value equals FilterFunction's, which Java allows across
	 * classes.
	 */
	private static final long serialVersionUID = -3746993943906491913L;

	/**
	 * 对每行数据进行 Map 操作。
	 * @param row 需要被 Map 的行
	 * @return {@code Object[]} Map 后产生的新行的数据数组。
	 */
	public abstract Object[] map(Row row);
}
