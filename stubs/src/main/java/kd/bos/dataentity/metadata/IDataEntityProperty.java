package kd.bos.dataentity.metadata;

/**
 * Stand-in (stubs/): a property of an entity type of the platform's entity ORM, which is not in
 * this tree. See kd.bos.orm.ORM.
 */
public interface IDataEntityProperty {

	String getName();

	/** column name */
	String getAlias();

	Class<?> getPropertyType();

	/** table group: the column lives in table alias + '_' + group; null for the main table */
	String getTableGroup();
}
