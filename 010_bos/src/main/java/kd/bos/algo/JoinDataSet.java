package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * 数据集 Join 操作构造器，用于定义和改变 join 的行为。
 */
@SdkPublic
public interface JoinDataSet {

    /**
     * 定义 Join 时的字段匹配逻辑。当前版本仅支持单字段相等 Join, 且暂不支持多次调用 on
     *
     * @param leftField  左 DataSet 字段名字
     * @param rightField 右 DataSet 字段名字
     */
    JoinDataSet on(String leftField, String rightField);

    /**
     * 选择需要的左右表数据进行连接。 对于左表，未在这里指定的字段会在 {@code JoinFunction.produceResult} 时返回 null.
     * @param leftFields 需要的左 DataSet 字段名字
     * @param rightFields 需要的右 DataSet 字段名字
     * @return JoinDataSet
     */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    /**
     * 暂时都不支持查询右表的字段
     * 选择需要的左数据表进行连接，返回计算后的 DataSet
     * @param leftFields 需要的左 DataSet 字段名字
     * @return JoinDataSet
     */
    JoinDataSet select(String... leftFields);

    /**
     * 使用Hint, 须谨慎使用，用不好的话后果比较严重
     */
    JoinDataSet hint(JoinHint joinHint);

    /**
     * 构造 JoinDataSet 完毕后，调用 finish()将其正式加入 DAG 中
     * @return 返回 JoinDataSet
     */
    DataSet finish();
}
