package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * Stand-in (stubs/) for the platform's entity ORM, which is not in this tree: only the entity type
 * lookup, from the setting read by {@link ORMConfiguration}.
 */
public final class ORM {

	private ORM() {
	}

	public static ORM create() {
		return new ORM();
	}

	public IDataEntityType getDataEntityType(String entityName) {
		return ORMConfiguration.innerGetDataEntityType(entityName, null);
	}
}
