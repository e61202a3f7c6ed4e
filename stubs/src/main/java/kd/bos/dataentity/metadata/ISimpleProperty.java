package kd.bos.dataentity.metadata;

/**
 * Stand-in (stubs/): a plain value property. See kd.bos.orm.ORM.
 */
public interface ISimpleProperty extends IDataEntityProperty {

	/** column type, a java.sql.Types constant */
	int getDbType();
}
