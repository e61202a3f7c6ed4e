package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * Stand-in (stubs/) for the platform's metadata cache, which is not in this tree: entity types
 * come from kd.bos.orm.impl.ORMConfiguration (setting {@code orm.entity.<number>}), the app of
 * an entity from the setting {@code orm.entity.<number>.appid}.
 */
public class DataCacheReader {

	private static final DataCacheReader instance = new DataCacheReader();

	private DataCacheReader() {
	}

	public static DataCacheReader get() {
		return instance;
	}

	public DynamicObjectType getDataEntityType(String entityNumber) {
		return ORMConfiguration.innerGetDataEntityType(entityNumber, null);
	}

	/** the app id of the entity, null when not set */
	public String getAppid(String entityNumber) {
		return System.getProperty("orm.entity." + entityNumber + ".appid");
	}
}
