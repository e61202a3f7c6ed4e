package kd.bos.algo;

import java.util.HashMap;

import kd.sdk.annotation.SdkPublic;

/**
 * SQL执行所需控制参数，目前 SqlHint 作用是使用自定义函数。<br>
 * keys :<br>
 * 1). UDF - 用于告知引用时须使用的自定义函数<br>
 */
@SdkPublic
public class SqlHint {

	/**
	 * 默认的控制参数。
	 */
	public static final SqlHint DEFAULT = new SqlHint();

    /**
     * Keys are lower-cased function names, so lookups ignore case.
     */
    private HashMap<String, CustomAggFunction<?>> udfs = new HashMap<>(1);

	/**
	 * 用于注册自定义聚合函数。<br>
	 * 以函数的 fun name（不区分大小写）作为键注册，同名函数后注册的会覆盖先注册的。
	 *
	 * @param funClass : 函数，必须为 {@link CustomAggFunction} 实现<br>
	 */
	public void registerAggFunction(CustomAggFunction<?> funClass) {
		// A later function whose name matches ignoring case replaces the earlier one.
		udfs.put(funClass.getFunName().toLowerCase(), funClass);
	}

	/**
	 * 获取自定函数名所对应的聚合函数
	 * @param name 自定义函数名
	 * @return 注册的自定函数名所对应的聚合函数
	 */
	public CustomAggFunction<?> getAggFunction(String name) {
		// name must be non-null, since it is lower-cased before lookup.
		return udfs.get(name.toLowerCase());
	}

	/**
	 * 自定义函数名对应的聚合函数是否存在。
	 * @param name 自定义函数名
	 * @return 自定义函数名对应的聚合函数是否存在。
	 */
	public boolean containsAggFunction(String name) {
		return udfs.containsKey(name.toLowerCase());
	}

}
