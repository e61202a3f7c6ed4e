package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in (stubs/): a multilingual text property; its texts per language live in the entity's
 * table alias + "_l". See kd.bos.orm.ORM.
 */
public class MuliLangTextProp extends DynamicSimpleProperty {

	public MuliLangTextProp(String name, String group) {
		super(name, String.class, group);
	}
}
