package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

/**
 * Function的一种实现方式，用于map操作时对每行数据进行转换处理，例如：
 * 
 *          DataSetX dataSet = ......;
 *          dataSet.map(new MapFunction() {
 *              @Override
 *              public RowX map(RowX rowx) {
 *                  ......                         // 在此可通过传入的行数据rowx计算处理获得目标行数据
 *                  return new RowX(ret);         // 返回转换后的行数据（格式与结果行元数据匹配）
 *              }
 *          });
 */
@SdkPublic
public abstract class MapFunction extends Function implements ResultAwarable {
    private static final long serialVersionUID = 1L;

    /**
     * Called for each row. The returned row should follow the field layout of getResultRowMeta.
     */
    public abstract RowX map(RowX rowX);

}
