package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;
import kd.sdk.annotation.SdkPublic;

/**
 * 对 Row 进行操作的工具类。
 */
@SdkPublic
public class RowUtil {

    /**
     * 将行数据转化为对象数据
     * @param row 待转化的行数据
     * @return {@code Object[]} 存储转化后行每个字段的对象
     */
    public static Object[] toArray(Row row){
        // Casts to AbstractRow, so any other Row implementation throws ClassCastException here and
        // in persist and toMap.
        return ((AbstractRow) row).values();
    }

    /**
     * 将行数据转化持久化后的行数据
     * @param row 待持久化行数据
     * @return {@code Row} 持久化行数据
     */
    public static Row persist(Row row){
        return ((AbstractRow) row).persist();
    }

    /**
     * 将行数据转化为key(emum)-value(obj)的Map，读取Map中的基础值键应使用字段别名。
     * @param row 待转化的行数据
     * @return key-value的形式存储指定行数据
     */
    public static Map<String, Object> toMap(Row row){
        Map<String, Object> map = new HashMap<>();
        Field[] fields = ((AbstractRow) row).getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++){
            // Unlike RowMeta.toMap, values are not passed through DataType.convertValue; keys are
            // aliases, and a repeated alias keeps the later value.
            map.put(fields[i].getAlias(), row.get(i));
        }
        return map;
    }

    /**
     * 按照 rowMeta 根据字段类型对 row 中的字段进行转型。
     * @param rowMeta 用于处理待转型行字段的元数据
     * @param row 待转型处理的行数据
     * @return 字段类型转化后的行数据
     */
    public static RowX convert(RowMeta rowMeta, RowX row) {
        int size = row.size();
        RowX result = new RowX(size);
        for (int i = 0; i < size; i++) {
            // rowMeta must have at least as many fields as the row has values, or indexing past
            // its fields fails.
            result.set(i, rowMeta.getDataType(i).convertValue(row.get(i)));
        }
        return result;
    }
}
