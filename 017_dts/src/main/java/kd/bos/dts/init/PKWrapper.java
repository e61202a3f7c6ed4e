/*
 * Copies the name and alias of a primary key property once, at construction, so later reads do not
 * touch the property.
 */
package kd.bos.dts.init;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 主键属性: 属性名(取行数据)与字段名(拼 sql)
 */
public class PKWrapper {
	private final String name;
	private final String alias;

	public PKWrapper(ISimpleProperty pk) {
		this.name = pk.getName();
		this.alias = pk.getAlias();
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
}
