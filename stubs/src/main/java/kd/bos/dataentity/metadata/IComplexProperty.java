package kd.bos.dataentity.metadata;

/**
 * Stand-in (stubs/): a property referring to another entity type. See kd.bos.orm.ORM.
 */
public interface IComplexProperty extends IDataEntityProperty {

	IDataEntityType getComplexType();
}
