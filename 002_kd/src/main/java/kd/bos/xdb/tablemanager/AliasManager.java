/*
 * Maps table and index names to alias names and back; get() always returns the shared
 * AliasManagerImpl.INSTANCE.
 */
package kd.bos.xdb.tablemanager;

/**
 * 别名管理类
 */
public interface AliasManager {

	static AliasManager get() {
		return AliasManagerImpl.INSTANCE;
	}

	String getTableAliasName(String table);

	String getTableOriginalName(String aliasName);

	String getIndexAliasName(final String aliasTableName, final String aliasIndexName);
}
