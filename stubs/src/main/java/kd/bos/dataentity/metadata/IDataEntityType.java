package kd.bos.dataentity.metadata;

import java.util.Map;

/**
 * Stand-in (stubs/): an entity type of the platform's entity ORM, which is not in this tree.
 * See kd.bos.orm.ORM.
 */
public interface IDataEntityType {

	String getName();

	/** main table */
	String getAlias();

	String getDBRouteKey();

	ISimpleProperty getPrimaryKey();

	/** properties by name */
	Map<String, IDataEntityProperty> getProperties();
}
