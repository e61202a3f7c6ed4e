package kd.bos.dataentity.metadata;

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

	/** properties in declaration order, found by name with get(String) */
	DataEntityPropertyCollection getProperties();
}
