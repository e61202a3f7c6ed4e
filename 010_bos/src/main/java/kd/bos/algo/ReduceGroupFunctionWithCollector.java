/*
 * Abstract group reducer: reduce reads one group's rows from an iterator and sends its results to
 * the Collector instead of returning them.
 */
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.algox.Function;
import kd.bos.algox.ResultAwarable;
import kd.sdk.annotation.SdkPublic;

/**
 * 表达对分组后的数据进行收集和处理。
 */
@SdkPublic
public abstract class ReduceGroupFunctionWithCollector extends Function implements ResultAwarable {

	private static final long serialVersionUID = -7134076439059700077L;

	/**
	 * 对分组后的每一行的数据进行收集和处理
	 * @param rows 分组后的每行数据。
	 * @param out 收集经过处理的数据
	 */
	public abstract void reduce(Iterator<Row> rows, Collector out);
}
