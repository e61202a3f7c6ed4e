/*
 * Row implements it, lower-casing both the stored labels and the asked name.
 */
package kd.bos.government.metadata;

import java.util.Date;

/**
 * 元数据存储查询结果的一行, 按列名(不区分大小写)取值
 */
public interface Result {

	String getString(String name);

	Date getDate(String name);
}
