/*
 * Static entry point for the data source layer, delegating to one shared DataSourceManager that is
 * held for the life of the class. Every public method except destoryDataSource and getDBType first
 * runs PermissionManager.check. Callers look up a DataSourceInfoGroup by tenant, route key and
 * account, then ask it to serve a read or write source or to return its configs. getDBConfigs
 * combines write configs with the read-only configs that the BlinkingAWait check admits for the
 * tables in use. getAllDBInstanceDataSource and getDBType turn account DB instance records into
 * connection URLs, via DataSourceURLs, and into DBType values.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.blinking.BlinkingAWait;
import kd.bos.db.blinking.BlinkingAWaitFactory;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.ksql.CONSTANT;
import kd.bos.metric.MetricSystem;
import kd.bos.security.PermissionManager;

public final class DataSourceFactory {

	public static final String datasource_trace_name = "datasource";
	public static final String datasource_audit_name = "datasource";
	
	public static final String datasource_type = "datasource.type";
	
	public static final String datasource_mariadb = "datasource.mariadb";
	public static final String DATA_SOURCE_MYSQL = "datasource.mysql";
	
	public static final String datasource_metric_connection_threadstack = "datasource.metric.connection.threadstack";
	
	public static final String datasource_config = "datasource.config";

	/**
	 * Created once at class load; every static method shares it, and the gauges registered below
	 * read its pool totals each time they are sampled.
	 */
	private static DataSourceManager dsm = new DataSourceManager();
	
	static {
		// Any Throwable from gauge registration is swallowed so metrics problems cannot stop the
		// class from loading; InitCustomDataSource.init runs afterwards either way.
		try {
			MetricSystem.registerGauge("kd.metrics.datasource.ActiveConnectionCount",
					() -> dsm.statTotalPoolStatus().getActive());
			MetricSystem.registerGauge("kd.metrics.datasource.MaxConnectionTotal",
					() -> dsm.statTotalPoolStatus().getMaxTotal());
		} catch(Throwable t) {
			
		}
		
		InitCustomDataSource.init();
	}

	/**
	 * Convenience overload that takes tenant and account from the current RequestContextInfo; the
	 * overload it calls checks permission again.
	 */
	public static void registDataSourceIfNotExists(String routeKey, DBType dbType, String ip, int port, String db, String user, String pwd, Properties props) {
		PermissionManager.check();
		RequestContextInfo rci = RequestContextInfo.get();
		registDataSourceIfNotExists(rci.getTenantId(), rci.getAccountId(), routeKey, dbType, ip, port, db, user, pwd, props);
	}

	public static void registDataSourceIfNotExists(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port, String db, String user, String pwd, Properties dataSourceProperties) {
		PermissionManager.check();
		dsm.registDataSourceIfNotExists(tenantId, accountId, routeKey, dbType, ip, port, db, user, pwd, dataSourceProperties);
	}

	/**
	 * With readOnly true the group's balancer picks a read source; with false, or when the group
	 * has no read candidates, the single write source is returned, and the group throws if none is
	 * configured.
	 */
	public static DataSourceInfo getDataSource(String tenantId, String routeKey, String accountId, boolean readOnly) {
		PermissionManager.check();
		return dsm.getGroup(tenantId, routeKey, accountId).serve(readOnly);
	}

	public static String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
		PermissionManager.check();
		return dsm.getSharedRouteKey(tenantId, routeKey, accountId);
	}

	public static void destoryDataSource(String tenantId, String routeKey, String accountId) {
		dsm.destoryGroup(tenantId, routeKey, accountId);
	}

	public static List<DBConfig> getReadOnlyDBConfigs(String tenantId, String routeKey, String accountId) {
		PermissionManager.check();
		return dsm.getGroup(tenantId, routeKey, accountId).getReadOnlyDBConfigs();
	}


	/**
	 * Always the write source's config, because serve(false) bypasses the read balancer.
	 */
	public static DBConfig getDBConfig(String tenantId, String routeKey, String accountId) {
		PermissionManager.check();
		return dsm.getGroup(tenantId, routeKey, accountId).serve(false).getDBConfig();
	}

	/**
	 * Collects the configs a statement on useTables may run on: write configs first, then
	 * read-only configs that pass the lag check. Example: in shard mode with two MySQL configs,
	 * one writable and one read-only, the first loop keeps only the writable one; if TX allows
	 * read-only DBs for these tables and BlinkingAWait reports the read-only one as current, the
	 * result holds both.
	 */
	public static Set<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, String... useTables) {
		PermissionManager.check();
		Set<DBConfig> set = new HashSet<DBConfig>(3);
		if(CONSTANT.CONNECTION_SHARD) {
			List<DBConfig> dbConfigs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, false);
			for (DBConfig dbConfig : dbConfigs) {
				// A config of any type outside this list makes the set fall back to the group's
				// single write config and stops the scan.
				if(dbConfig.getDBType() != DBType.MySQL &&
						dbConfig.getDBType() != DBType.PostgreSQL &&
						dbConfig.getDBType() != DBType.TDSQL &&
						dbConfig.getDBType() != DBType.TiDB &&
						dbConfig.getDBType() != DBType.GaussDB) {
					set.clear();
					set.add(getDBConfig(tenantId, routeKey, accountId));
					break;
				}
				if(!dbConfig.isReadOnly()) {
					set.add(dbConfig);//同库多连接 只能写主库
				}
			}
		} else {
			set.add(getDBConfig(tenantId, routeKey, accountId));
		}
		// Read-only candidates are considered only when TX allows these tables to be read from
		// read-only DBs.
		if (TX.__canQueryOnReadOnlyDB(tenantId, routeKey, accountId, useTables)) {
			List<DBConfig> readOnlyDbConfigs = getReadOnlyDBConfigs(tenantId, routeKey, accountId);
			// In shard mode the group's list is replaced by the read-only entries from the
			// extension configs, unless a type outside the list is found, in which case the
			// group's list is used again.
			if(CONSTANT.CONNECTION_SHARD) {
				readOnlyDbConfigs = new ArrayList<DBConfig>();
				List<DBConfig> dbConfigs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, false);
				for (DBConfig dbConfig : dbConfigs) {
					if (dbConfig.getDBType() != DBType.MySQL && dbConfig.getDBType() != DBType.PostgreSQL && dbConfig.getDBType() != DBType.TDSQL && dbConfig.getDBType() != DBType.TiDB) {
						readOnlyDbConfigs =  getReadOnlyDBConfigs(tenantId, routeKey, accountId);
						break;
					}
					if(dbConfig.isReadOnly()) {
						readOnlyDbConfigs.add(dbConfig);
					}
				}
			}
			// Each read-only config is added only if isLastAt accepts it for the whole table set.
			if (!readOnlyDbConfigs.isEmpty()) {
				Set<String> tableSet = new HashSet<String>(useTables.length);
				for (String table : useTables) {
					tableSet.add(table);
				}
				BlinkingAWait ba = BlinkingAWaitFactory.getBlinkingAWaitor();
				
				for (DBConfig conf : readOnlyDbConfigs) {
					if (ba.isLastAt(conf, tableSet)) {
						set.add(conf);
					}	
				}
			}

		}
		return set;
	}


	public static DataSourceInfo getSplittingReadDataSourceInfo(Set<DBConfig> dbConfigSet) {
		PermissionManager.check();
		return dsm.getSplittingReadDataSourceInfo(dbConfigSet);
	}

	public static String dumpStatus(boolean withDetail) {
		PermissionManager.check();
		return dsm.dumpStatus(withDetail);
	}


	public static Map<String, Object> dumpStatusMap(boolean withDetail) {
		PermissionManager.check();
		return dsm.dumpStatusMap(withDetail);
	}

	public static Map<String, Map<String, Object>> dumpDetailStatus() {
		PermissionManager.check();
		return dsm.dumpDetailStatus();
	}

	static DataSourceManager getDataSourceManager() {
		return dsm;
	}

	/**
	 * Lists one entry per distinct ip:port across all accounts of the current environment, so when
	 * several accounts share an instance only the first account seen is reported. Each entry holds
	 * url, user, password, tenant id, account id and route key, in that order.
	 */
	public static List<String[]> getAllDBInstanceDataSource() {
		PermissionManager.check();
		Set<String> instanceContain = new HashSet<>();
		List<String[]> result = new ArrayList<>();
		for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
			for (DBInstance dbInstance : account.getDBInstanceList()) {
				// The key is ip and port even for cluster instances, whose URL is built from the
				// cluster URL instead.
				if (!instanceContain.contains(dbInstance.getDbip() + ':' + dbInstance.getDbport())) {
					instanceContain.add(dbInstance.getDbip() + ':' + dbInstance.getDbport());
					DBType dbType = getDBType(dbInstance);
					String url;
					if (dbInstance.isCluster()) {
						url = DataSourceURLs.genClusterUrl(dbType, dbInstance.getClusterDbUrl(), dbInstance.getDBInsatnce());
					} else {
						// A non-numeric port makes Integer.parseInt throw NumberFormatException,
						// which ends the whole listing.
						url = DataSourceURLs.genURL(dbType, dbInstance.getDbip(), Integer.parseInt(dbInstance.getDbport()), dbInstance.getDBInsatnce());
					}
					result.add(new String[]{url, dbInstance.getDbuser(), dbInstance.getDbpassword(), account.getTenantId(), account.getAccountId(), dbInstance.getRouteKey()});
				}
			}
		}

		return result;
	}

	/**
	 * The database type of an account's DB instance, from its configured type code.
	 */
	public static DBType getDBType(DBInstance dbInstance) {
		DBType dbType = null;
		// map the configured database type code to a DBType
		switch (dbInstance.getDbtype().trim()) {
			case "0":
				dbType = DBType.Oracle;
				// Boolean.getBoolean reads a JVM system property and is true only when it equals
				// "true", ignoring case; an Oracle code on port 5236 becomes DM only when
				// oracle_5236_as_dm is set.
				if (Integer.parseInt(dbInstance.getDbport()) == 5236 && Boolean.getBoolean("oracle_5236_as_dm")) {
					 dbType = DBType.DM;
				}
				break;
			case "1":
				dbType = DBType.PostgreSQL;
				// For code 1, pg_as_gs takes precedence over pg_as_gs100.
				if (Boolean.getBoolean("pg_as_gs")) {
					dbType = DBType.GS;
				} else if (Boolean.getBoolean("pg_as_gs100")) {
					dbType = DBType.GS100;
				}
				break;
			case "2":
				dbType = DBType.MySQL;
				break;
			case "10":
				dbType = DBType.Derby;
				break;
			case "17":
				dbType = DBType.TDSQL;
				break;
			case "15":
				dbType = DBType.KingBase;
				break;
			case "18":
				dbType = DBType.Gbase;
				break;
			case "6":
				dbType = DBType.SQLServer;
				break;
			case "19":
				dbType = DBType.TiDB;
				break;
			case "5":
				dbType = DBType.GS100;
				if (Boolean.getBoolean("pg_as_gs")) {
					dbType = DBType.GS;
				}
				break;
			case "14":
				dbType = DBType.GaussDB;
				break;
			case "20":
				dbType = DBType.YasDB;
				break;
			case "16":
				dbType = DBType.Vastbase;
				break;
			case "21":
				dbType = DBType.OceanBase_Oracle;
				break;
			case "3":
				dbType = DBType.DM;
				break;
			// For code 4 the second check lets pg_as_gs100 take precedence over pg_as_gs, the
			// reverse of code 1.
			case "4":
				if (Boolean.getBoolean("pg_as_gs100")) {
					dbType = DBType.GS100;
				} else if (Boolean.getBoolean("pg_as_gs")) {
					dbType = DBType.GS;
				} else {
					dbType = DBType.PostgreSQL;
				}
				if (Boolean.getBoolean("pg_as_gs100")) {
					dbType = DBType.GS100;
				}
				break;
			default:
		}
		// Any code without a case leaves dbType null and is rejected here.
		if (dbType == null) {
			throw new UnsupportedOperationException("Parse dbType fail,unknown dbType : " + dbInstance.getDbtype());
		}
		return dbType;
	}
}
