package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * RowMetaFactory 类用于创建 {@link kd.bos.algo.RowMeta} 实例。
 * <p>例如</p>
 *
 * <blockquote><pre>
 * String[] fieldNames = new String[]{"field1","field2","field3"};
 * DataType[] types = new DataType[]{DataType.BooleanType,DataType.BooleanType,DataType.IntegerType};
 * RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames,types);
 * </pre></blockquote>
 */

@SdkPublic
public class RowMetaFactory {

    /**
     * 通过字段名和字段类型创建行元信息
     * @param fieldNames 字段名的数组
     * @param dataTypes 字段类型的数组
     * @return {@code RowMeta} 字段名和字段类型一一对应创建的 RowMeta
     */
    public static RowMeta createRowMeta(String[] fieldNames,DataType[] dataTypes){
        int l1 = fieldNames.length;
        int l2=dataTypes.length;
        // Same length check as the RowMeta constructor, but raised as AlgoException instead of
        // IllegalArgumentException.
        if(l1!=l2){
            throw AlgoException.create(
                    "fieldNames length<>dataTypes.length,%d<>%d", l1, l2);
        }
        Field[] fields = new Field[l1];
        for(int i = 0;i < l1;i++){
            // Each field gets alias equal to its name and is not nullable.
            fields[i] = new Field(fieldNames[i], dataTypes[i]);
        }
        return new RowMeta(fields);
    }
}
