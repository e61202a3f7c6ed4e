package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.sdk.annotation.SdkPublic;

/**
 * 行数据定义。
 * 对 Row 的读取要满足 {@link RowMeta} 的定义。
 * <p/>
 * 对于 Output 目标，请返回符合 {@link Output#getRowMeta()} 定义的行数据。
 * <p/>
 * 不同的 Row 实例间不可以直接转换。
 */
@SdkPublic
public interface Row extends RowFeature {

	/**
	 * 获取当前行长度
	 * @return {@code int}
	 */
	int size();

    /**
     * Redeclared from RowFeature; the index is the position defined by the row's RowMeta.
     */
    @Override
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    /**
     * Typed getters return wrapper types, so a null field value can be returned as null.
     */
    Integer getInteger(int index);

    Integer getInteger(String field);

    Long getLong(int index);

    Long getLong(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    Double getDouble(int index);

    Double getDouble(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Date getDate(int index);

    Date getDate(String field);

    Timestamp getTimestamp(int index);

    Timestamp getTimestamp(String field);
}
