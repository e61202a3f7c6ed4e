/*
 * Declares only RegistryType, the choice that PKTempTableConfig.getRegistryType makes.
 */
package kd.bos.db.temptable.pk.registry;

/**
 * Where the pooled PK temp tables of the old pool are registered.
 */
public interface PKTempTableRegistry {

	enum RegistryType {
		db, zookeeper
	}
}
