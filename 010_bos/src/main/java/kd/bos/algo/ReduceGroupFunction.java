package kd.bos.algo;

import java.util.Iterator;

import kd.bos.algox.Function;
import kd.bos.algox.ResultAwarable;
import kd.sdk.annotation.SdkPublic;

/**
 * 表达对分组后的数据进行迭代处理。
 */
@SdkPublic
public abstract class ReduceGroupFunction extends Function implements ResultAwarable {

	/**
	 * Kept fixed so serialized reduce functions stay compatible when this class changes.
	 */
	private static final long serialVersionUID = 4658968529405225526L;

	/**
	 * 对每行数据经过 Reduce Group 处理后得到的结果数组的迭代器
	 * @param rows 分组内不同行数据
	 * @return Reduce Group 处理后得到的结果数组的迭代器
	 */
	public abstract Iterator<Object[]> reduce(Iterator<Row> rows);
}
