/*
 * Holds the name, main table, route key, primary key and property list given to the constructor,
 * and builds a new LocaleString on each getDisplayName call.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Stand-in (stubs/): an entity type as read by kd.bos.orm.impl.ORMConfiguration from the setting
 * {@code orm.entity.<number>}. Its display name is its number.
 */
public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final String alias;
	private final String dbRouteKey;
	private final ISimpleProperty primaryKey;
	private final DataEntityPropertyCollection properties;

	public DynamicObjectType(String name, String alias, String dbRouteKey, ISimpleProperty primaryKey,
			DataEntityPropertyCollection properties) {
		this.name = name;
		this.alias = alias;
		this.dbRouteKey = dbRouteKey;
		this.primaryKey = primaryKey;
		this.properties = properties;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getDBRouteKey() {
		return dbRouteKey;
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		return primaryKey;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}
}
