package kd.bos.dataentity.metadata;

import java.util.ArrayList;

/**
 * Stand-in (stubs/): the properties of an entity type in declaration order, also found by name.
 * See kd.bos.orm.ORM.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	/** the property of that name, else null */
	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty p : this) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
