package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in (stubs/): an entry (child rows) of an entity. See kd.bos.orm.ORM.
 */
public class EntryProp extends DynamicCollectionProperty {

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
