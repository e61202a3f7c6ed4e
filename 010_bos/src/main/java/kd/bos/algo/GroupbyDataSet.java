package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * 分组数据集。
 * <p/>
 * {@link DataSet} 中的 {@link DataSet#groupBy} 会返回一个 GroupbyDataSet,
 * 实现类用于定义对 groupby 后的数据执行聚合计算。
 * <p>
 * 例如，DataSet 包含 Key、Value1、Value2、Value3 四列,
 * 按 Key 列分组后可以求某个值的最大值或某两个值的和值。
 * <blockquote><pre>
 *
 *    DataSet data = ...;
 *    GroupbyDataSet dataSet = data.groupBy("Key");
 *    dataSet.max("Value1").sum("Value2");
 *    dataSet.finish();
 * </pre></blockquote>
 * <p>
 * 如果不进行任何的聚合操作，则会直接对 Group 的 Key 进行去重。
 * <p>
 * GroupbyDataSet 还包含由自定义 reduce 而来的 {@link #reduceGroup(ReduceGroupFunction)} 和 {@link #reduceGroup(ReduceGroupFunctionWithCollector)}。
 * 实现类将相应地对通过的{@link ReduceGroupFunction}或{@link ReduceGroupFunctionWithCollector}进行进一步处理。
 */

@SdkPublic
public interface GroupbyDataSet {

    /**
     * 对分组后的指定字段进行求和处理。字段为空时，数据求和结果也为空。
     * @param field 待求和数据列
     * @return 分组后的求和结果集
     */
    GroupbyDataSet sum(String field);

    /**
     * 对分组后的指定字段进行求和。字段为空时，数据求和结果也为空。
     * sum(Field) 后为求和结果指定别名。
     * sum(field) == sum(field, field)
     * @param field 待求和数据列
     * @param sumFieldAlias 求和结果别名
     * @return 分组后的求和结果集
     */
    GroupbyDataSet sum(String field, String sumFieldAlias);

    /**
     * 对分组后指定字段取平均值，字段为空时不参与求值。如果分组无字段时，则结果为空。
     * @param field 待求平均值的数据列
     * @return 分组后的平均值结果集
     */
    GroupbyDataSet avg(String field);

    /**
     * 对分组后指定字段取平均值，字段为空时不参与求值。如果分组无字段时，则结果为空。
     * avg(Field) 后为求平均值结果指定别名。
     * @param field 待求平均值的数据列
     * @param avgFieldAlias 平均值字段别名
     * @return 分组后的平均值结果集
     */
    GroupbyDataSet avg(String field, String avgFieldAlias);

    /**
     * 对分组后指定字段取最大值，字段为空时不参与求值。
     * @param field 待求最大值的数据列
     * @return 分组后的最大值结果集
     */
    GroupbyDataSet max(String field);

    /**
     * 对分组后指定字段取最大值，字段为空时不参与求值。
     * max(Field)后为最大值字段指定别名。
     * @param field 待求最大值的数据列
     * @param maxFiledAlias 最大值字段别名
     * @return 分组后的最大值结果集
     */
    GroupbyDataSet max(String field, String maxFiledAlias);

    /**
     * 对分组后指定字段测最小值，字段为空时不参与求值。
     * @param field 待求最小值的数据列
     * @return 分组后的最小值结果集
     */
    GroupbyDataSet min(String field);

    /**
     * 对分组后指定字段测最小值，字段为空时不参与求值。
     * min(field)后为最小值字段指定别名。
     * @param field 待求最小值的数据列
     * @param minFieldAlias 最小值字段
     * @return 分组后的最小值结果集
     */
    GroupbyDataSet min(String field, String minFieldAlias);

    /**
     * 按 targetField 取最大值所在行的 field
     */
    GroupbyDataSet maxP(String field, String targetField);

    /**
     * 按 targetField 取最大值所在行的 field，并为结果指定别名
     */
    GroupbyDataSet maxP(String field, String targetField, String alias);

    /**
     * 按 targetField 取最小值所在行的 field
     */
    GroupbyDataSet minP(String field, String targetField);

    /**
     * 按 targetField 取最小值所在行的 field，并为结果指定别名
     */
    GroupbyDataSet minP(String field, String targetField, String alias);

    /**
     * 分组后统计行总数
     * @return 各分组求得的行总数
     */
    GroupbyDataSet count();

    /**
     * 单字段统计count(field != null),对指定字段计数
     * @param field 待统计的数据列
     * @return 各分组中，字段存在(not null)的数据量
     */
    GroupbyDataSet count(String field);

    /**
     * 使用自定义方式处理数据
     * @param aggFunction 自定义聚合函数
     * @param inputField 源字段
     * @param resultField 结果字段名
     * @return 自定义处理后的分组数据
     */
    GroupbyDataSet agg(CustomAggFunction<?> aggFunction, String inputField, String resultField);

    /**
     * 对指定字段去重计数,count(distinct(id,name))
     * @param fields 待计数的数据列集合
     * @return 指定字段去重后的数量
     */
    GroupbyDataSet countDistinct(String[] fields);

    /**
     * 对指定字段去重计数，并为去重后的结果指定别名
     * countDistinct(fields)结果指定别名
     * @param fields 待计数的数据列集合
     * @param countDistinctFieldName 为去重后的结果指定别名
     * @return 指定字段去重后的数量及指定别名
     */
    GroupbyDataSet countDistinct(String[] fields, String countDistinctFieldName);

    /**
     * 将值通过逗号拼接后返回,MySql:group_concat(pk),SqlServer:STUFF((SELECT distinct ',' + pk),PgSql:STRING_AGG
     * @param field 需要逗号拼接的数据列名
     * @return 合并指定数据列
     */
    GroupbyDataSet groupConcat(String field);

    /**
     * 将值通过逗号拼接后返回，并为拼接结果设置指定别名
     * groupConcat(field)结果指定别名
     * @param field 需要逗号拼接的数据列名
     * @param groupConcatFiledAlias 拼接结果别名
     * @return 合并指定数据列
     */
    GroupbyDataSet groupConcat(String field, String groupConcatFiledAlias);

    /**
     * 将值通过逗号拼接后返回，并为拼接结果设置指定别名
     * groupConcat(field)结果指定别名,去重时,fields指定需要distinct的字段
     * @param field 需要逗号拼接的数据列名
     * @param groupConcatFiledAlias 拼接结果别名
     * @param fields 需要distinct(去重)的字段
     * @return 合并指定数据列
     */
    GroupbyDataSet groupConcat(String field, String groupConcatFiledAlias, String fields);

    /**
     * 结束分组聚合的定义，返回聚合后的结果集
     * @return 聚合后的结果集
     */
    DataSet finish();

    /**
     * 各分组行调用自定义 Reduce 方法处理结果集
     * @param mapFunction 自定义Reduce方法
     * @return 自定义处理后的DataSet
     */
    DataSet reduceGroup(ReduceGroupFunction mapFunction);

    /**
     * 各分组行调用自定义处理结果集
     * @param mapFunction 自定义Reduce方法
     * @return 自定义处理后的DataSet
     */
    DataSet reduceGroup(ReduceGroupFunctionWithCollector mapFunction);

}
