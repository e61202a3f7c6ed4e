/*
 * getDbType maps Long to BIGINT, Integer to INTEGER, Date to TIMESTAMP, and any other type to
 * VARCHAR.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Stand-in (stubs/): a plain value property; its column is its name. See kd.bos.orm.ORM.
 */
public class DynamicSimpleProperty implements ISimpleProperty {

	private final String name;
	private final Class<?> type;
	private final String group;

	public DynamicSimpleProperty(String name, Class<?> type, String group) {
		this.name = name;
		this.type = type;
		this.group = group;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return name;
	}

	@Override
	public Class<?> getPropertyType() {
		return type;
	}

	@Override
	public String getTableGroup() {
		return group;
	}

	@Override
	public int getDbType() {
		if (type == Long.class) {
			return Types.BIGINT;
		} else if (type == Integer.class) {
			return Types.INTEGER;
		} else if (type == Date.class) {
			return Types.TIMESTAMP;
		}
		return Types.VARCHAR;
	}
}
