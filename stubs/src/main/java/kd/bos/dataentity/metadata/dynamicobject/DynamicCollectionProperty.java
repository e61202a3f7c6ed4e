package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in (stubs/): a property holding rows of another entity type (its item type), which lives
 * in the item type's own table. See kd.bos.orm.ORM.
 */
public class DynamicCollectionProperty implements IDataEntityProperty {

	private final String name;
	private final DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		this.name = name;
		this.itemType = itemType;
	}

	@Override
	public String getName() {
		return name;
	}

	/** a collection has no column of its own */
	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public Class<?> getPropertyType() {
		return List.class;
	}

	@Override
	public String getTableGroup() {
		return null;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}
}
