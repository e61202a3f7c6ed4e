/*
 * Carries the HA options that CacheFactoryImpl passes to the cache adapter factory it loads by
 * name: database backup, off by default, and tenant grouping, on by default.
 */
package kd.bos.cache;

/**
 * 分布式缓存的高可用策略
 */
public class DistributeCacheHAPolicy {
	private boolean dbBackup = false;	// 启用数据库备份
	private boolean tenantable = true;	// 按租户分组的，还是按集群统一的
	public DistributeCacheHAPolicy() {
		
	}
	public DistributeCacheHAPolicy(boolean dbBackup, boolean tenantable) {
		this.dbBackup = dbBackup;
		this.tenantable = tenantable;
	}

	public boolean isDbBackup() {
		return dbBackup;
	}
	public void setDbBackup(boolean dbBackup) {
		this.dbBackup = dbBackup;
	}
	public boolean isTenantable() {
		return tenantable;
	}
	public void setTenantable(boolean tenantable) {
		this.tenantable = tenantable;
	}
	
}
