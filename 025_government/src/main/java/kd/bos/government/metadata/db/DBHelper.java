/*
 * Finds the monitoring database settings, checks that they work, and turns them into JDBC
 * connections and primary-key queries. getDbConfig first uses the in-memory cache, then the
 * cluster's ZooKeeper node, then the MC service, and writes any config it got from MC back to
 * ZooKeeper. Each lookup is checked by opening and closing a real connection through
 * getDBConnection, which builds the driver class, URL and properties from the config. The result
 * of that check is stored in the system property isDBConfigured, which dbIsConfigured reads.
 */
package kd.bos.government.metadata.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.government.GovZKFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class DBHelper {

	private static final Log logger = LogFactory.getLog(DBHelper.class);

	private static final int TIMEOUT_DEFAULT = 3000;
	private static final String DB_CONFIG = "dbConfig";
	/**
	 * Holds at most one entry, under the DB_CONFIG key. Only a config read from ZooKeeper that
	 * passed the connection test is stored here.
	 */
	private static Map<String, DBConfig> dbConfigMap = new ConcurrentHashMap<>(1);

	/**
	 * Any exception is swallowed, and the method then returns false instead of failing.
	 */
	public static boolean dbIsConfigured() {
		try {
            String isConfigured = System.getProperty("isDBConfigured");
			// The property is null only before any connection test has run. testConnection sets it
			// to "true" or "false" on every lookup.
			if(isConfigured == null){
                // 设置存储库信息到系统变量
                if( getDbConfig()!= null && !"false".equals(System.getProperty("isDBConfigured"))) //防止存储库信息读取查询失败时修改默认标识
                {
                    System.setProperty("isDBConfigured", "true");
                    return true;
                }
            }
            else {
                // Boolean.getBoolean is true only when the property text is "true", so "false" or
                // any other value gives false.
                return Boolean.getBoolean("isDBConfigured");
            }
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns the decoded config even when its connection test fails, but caches it only after a
	 * passing test. A failed config is therefore read again on the next call.
	 */
	public static DBConfig getDbConfig() throws Exception {
	    //是否强制重新读取存储库配置
        Boolean isConfFromMc = Boolean.parseBoolean(System.getProperty("monitor.db.mcconf.switch", "false"));
	    //如果本地缓存有且非强制切存储库配置，则直接返回
		DBConfig dbConfigInfo = dbConfigMap.get(DB_CONFIG);
        String jsonDbConfig = null;
		if (dbConfigInfo != null && !isConfFromMc) {
			return dbConfigInfo;
		}

		String path = getRootPath();
		CuratorFramework client = ZKFactory.getZKClient(GovZKFactory.getZKUrl());
		try {
			Stat exists = client.checkExists().forPath(path);
			// If the node is missing, dbConfigInfo keeps any cached value, which is then returned
			// without asking MC.
			if (exists != null) {
				jsonDbConfig = new String(client.getData().forPath(path), StandardCharsets.UTF_8);
				dbConfigInfo = JSONUtils.cast(jsonDbConfig, DBConfig.class, true);
				// The stored password is encoded. It is decoded here so that the connection test
				// and callers get the plain text.
				dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
				if (!testConnection(dbConfigInfo)) {
					return dbConfigInfo;
				}
				dbConfigMap.put(DB_CONFIG, dbConfigInfo);
				//zk存储库配置更新 且 强制采用存储库配置
				if(isConfFromMc && dbConfigInfo.getIsModify()){
				    updateToZk(dbConfigInfo, jsonDbConfig, path, client);
                }
			}
		} catch (Exception e) {
			dbConfigInfo = null;
			logger.warn("MonitorDbManager getDbConfig from zk exception", e);
		}

		// The MC fallback runs only when ZooKeeper gave nothing (or failed) and an MC server URL
		// is configured.
		if (dbConfigInfo == null && StringUtils.isNotEmpty(System.getProperty("mc.server.url"))) {
			logger.info("zk为空，再次去MC中查询存储库配置！");
			//给mc发消息获取存储库配置
			Map<String,Object> map = new HashMap<>(3);
			map.put("DCID", Instance.getClusterName());
			map.put("key", "/runtime/monitor/config/dbConfig");
			try {
				jsonDbConfig = (String) MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null, map);
				if (jsonDbConfig != null) {
					dbConfigInfo = JSONUtils.cast(jsonDbConfig, DBConfig.class, true);
					dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
					if (!testConnection(dbConfigInfo)) {
						return dbConfigInfo;
					}
				}
			}catch (Exception e) {
				dbConfigInfo = null;
				if (e instanceof KDException) {
					// mc返回626时不打印异常日志
					if(!"626".equals(((KDException) e).getErrorCode().getCode())) {
						logger.error("The MonitorDbManager.getDbConfig query db error,errorMessage:" + ((KDException)e).getArgs(), e);
					}
				} else {
					logger.error("The MCReporter.saveMonitorDbConfig query db error,errorMessage:" + e.getMessage(), e);
				}
				logger.error(e);
			}
			// A config that came from MC and passed the connection test is written to ZooKeeper
			// but not to the cache. The next call picks it up from the ZooKeeper node.
			if (dbConfigInfo != null) {
				updateToZk(dbConfigInfo, jsonDbConfig, path, client);
			}
		}
		return dbConfigInfo;
	}

	/**
	 * If the config is not marked modified, jsonDbConfig is written unchanged, so it must already
	 * hold the encoded password as read.
	 */
	private static void updateToZk(DBConfig dbConfigInfo, String jsonDbConfig, String path, CuratorFramework client) throws Exception {
		// The password is encoded only in the written JSON, so after a write the caller's config
		// still holds the plain password.
		if (dbConfigInfo.getIsModify()) {
			String plainPassword = dbConfigInfo.getPassword();
			dbConfigInfo.setIsModify(false);
			dbConfigInfo.setPassword(Encrypters.encode(plainPassword));
			jsonDbConfig = JSONUtils.toString(dbConfigInfo);
			dbConfigInfo.setPassword(plainPassword);
		}
		// Creates the node and any missing parents on first write, otherwise overwrites its data.
		Stat exists1 = client.checkExists().forPath(path);
		if (exists1 == null) {
			client.create()
					.creatingParentContainersIfNeeded()
					.withMode(CreateMode.PERSISTENT)
					.withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
					.forPath(path, jsonDbConfig.getBytes(StandardCharsets.UTF_8));
		} else {
			client.setData().forPath(path, jsonDbConfig.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The table name is upper-cased for the Oracle-style and SQL Server queries, lower-cased for
	 * the PostgreSQL family, and left as given for MySQL-style schemas. For example, "t_bill"
	 * becomes 'T_BILL' for Oracle. A null dbType reaches the final else and throws a
	 * NullPointerException at dbType.name().
	 */
	public static String getPrimaryKeysQuerySql(DBType dbType, String tableName){
		if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
			return "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = '"+tableName.toUpperCase()+"' order by position";
		} else if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return "/*dialect*/select column_name from information_schema.key_column_usage where table_name = '" + tableName + "' and TABLE_SCHEMA = schema() and constraint_name= 'PRIMARY'";
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType || DBType.Vastbase == dbType || DBType.Gbase == dbType) {
			return "/*dialect*/select kcu.column_name as key_column from information_schema.table_constraints tco join information_schema.key_column_usage kcu on kcu.constraint_name = tco.constraint_name and kcu.constraint_schema = tco.constraint_schema and kcu.constraint_name = tco.constraint_name where tco.constraint_type = 'PRIMARY KEY' and kcu.table_name = '"+tableName.toLowerCase()+"' order by kcu.ordinal_position";
		} else if (DBType.SQLServer == dbType){
			return "/*dialect*/select c.name from sysindexes i join sysindexkeys k on i.id = k.id and i.indid = k.indid join sysobjects o on i.id = o.id join syscolumns c on i.id=c.id and k.colid = c.colid where o.xtype = 'U' and exists(select 1 from sysobjects where xtype = 'PK' and name = i.name) and o.name= '"+tableName.toUpperCase()+"'";
		} else if (DBType.YasDB == dbType) {
			return "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='PRIMARY KEY' and col.table_name = '"+tableName.toUpperCase()+"'";
		} else {
			throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
		}
	}

	/**
	 * The connection is opened only to prove it works and is closed at once by try-with-resources.
	 * The system property set here is what dbIsConfigured later trusts.
	 */
	private static boolean testConnection(DBConfig dbConfigInfo) {
		try (Connection connection = getDBConnection(dbConfigInfo)) {
			System.setProperty("isDBConfigured", "true");
			return true;
		} catch (Exception e) {
			System.setProperty("isDBConfigured", "false");
		}
		return false;
	}

	private static String getRootPath() {
		String zkUrl = GovZKFactory.getZKUrl();
		// The node path is the ZooKeeper root path plus the cluster name plus the fixed config
		// suffix. The same suffix is used as the key in the MC request.
		String rootPath = ZKFactory.getZkRootPath(zkUrl) + Instance.getClusterName() + "/runtime/monitor/config/dbConfig";
		return rootPath;
	}

	/**
	 * 使用DbConfig创建DB链接
	 *
	 * @param dbConfig DbConfig
	 * @return Connection 连接
	 * @throws Exception 数据库连接异常
	 */
	public static Connection getDBConnection(DBConfig dbConfig) throws Exception {
		// Each of the three timeouts is set to 3000. Each driver reads only the keys it
		// understands.
		Properties prop = getDBProperties(dbConfig);
		// 设置连接超时时间
		prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
		// 设置查询超时时间
		prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
		//达梦的初始连接超时参数
		prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
		// 创建
		Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
		// Under JDBC, connect returns null rather than throwing when the driver does not accept
		// the URL.
		return driver
				.connect(prop.getProperty("url"), prop);
	}

	/**
	 * 获取属性
	 *
	 * @param dbConfig 数据库配置
	 * @return Properties 属性
	 */
	private static Properties getDBProperties(DBConfig dbConfig) {
		Properties prop = new Properties();
		prop.setProperty("driverClassName", getDriver(dbConfig.getEnumDbType()));
		prop.setProperty("url",
				getURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName()));
		prop.setProperty("user", dbConfig.getUserName());
		prop.setProperty("password", dbConfig.getPassword());
		// Every type except Oracle also gets the database name as a separate "database" property.
		if (DBType.Oracle != dbConfig.getEnumDbType()) {
			prop.setProperty("database", dbConfig.getDbName());
		}
		return prop;
	}

	/**
	 * 通过数据库类型，获取db连接驱动
	 *
	 * @param dbType 数据库类型
	 * @return String 驱动路径
	 */
	private static String getDriver(DBType dbType) {
		String driver;
		switch (dbType) {
			case Oracle:
				driver = "oracle.jdbc.driver.OracleDriver";
				break;
			case SQLServer:
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				break;
			case Gbase:
				driver = "org.gbase.Driver";
				break;
			case PostgreSQL:
				driver = "org.postgresql.Driver";
				break;
			case YasDB:
				driver = "com.yashandb.jdbc.Driver";
				break;
			case DM:
				driver = "dm.jdbc.driver.DmDriver";
				break;
			case KingBase:
				driver = "com.kingbase8.Driver";
				break;
			case TDSQL:
				driver = "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
				break;
			case Vastbase:
				driver = "cn.com.vastbase.Driver";
				break;
			case GaussDB:
				// 注意：华为GaussDB的驱动类名是com.huawei.opengauss.jdbc.Driver
				driver = "com.huawei.opengauss.jdbc.Driver";
				break;
			case OceanBase_Oracle:
				driver = "com.oceanbase.jdbc.Driver";
				break;
			// Any type not listed, including MySQL and TiDB, uses the MySQL driver.
			default:
				driver = "com.mysql.cj.jdbc.Driver";
				break;
		}
		return driver;
	}

	/**
	 * 根据数据库类型，IP，端口和数据库名称获取URL连接
	 */
	private static String getURL(DBType dbType, String ip, int port, String instance) {
		// A null or empty database name becomes "", so URLs end in "/" with no name, or
		// "DatabaseName=" for SQL Server.
		if (StringUtils.isEmpty(instance)) {
			instance = "";
		}
		String url;
		switch (dbType) {
			case Oracle:
				url = "jdbc:oracle:thin:@" + ip + ":" + port + "/" + instance;
				break;
			case SQLServer:
				url = "jdbc:sqlserver://" + ip + ":" + port + ";DatabaseName=" + instance;
				break;
			case Gbase:
				url = "jdbc:gbase://" + ip + ":" + port + "/" + instance;
				break;
			case PostgreSQL:
				url = "jdbc:postgresql://" + ip + ":" + port + "/" + instance;
				break;
			case YasDB:
				url = "jdbc:yasdb://" + ip + ":" + port + "/" + instance;
				break;
			case DM:
				// In cluster form the database name is not used. For ip "h1,h2" and port 5236, the
				// group is "(h1,h2:5236)", so the port is added only after the last host.
				if (isCluster(ip)) {
					url = "jdbc:dm://" + DataSourceURLs.dmClusterServerName + "?"
							+ DataSourceURLs.dmClusterServerName + "=(" + ip + ":" + port + ")";
				} else {
					url = "jdbc:dm://" + ip + ":" + port + "/" + instance;
				}
				break;
			case KingBase:
				url = "jdbc:kingbase8://" + ip + ":" + port + "/" + instance;
				break;
			case TDSQL:
				if (isCluster(ip)) {
					// 集群模式下，IP是逗号分隔的多个IP
					url = "jdbc:tdsql-mysql:loadbalance://" + ip + ":" + port + "/" + instance;
				} else {
					url = "jdbc:tdsql-mysql://" + ip + ":" + port + "/" + instance;
				}
				break;
			case Vastbase:
				url = "jdbc:vastbase://" + ip + ":" + port + "/" + instance;
				break;
			case GaussDB:
				url = "jdbc:opengauss://" + ip + ":" + port + "/" + instance;
				break;
			case OceanBase_Oracle:
				url = "jdbc:oceanbase://" + ip + ":" + port + "/" + instance;
				break;
			default:
				url = "jdbc:mysql://" + ip + ":" + port + "/" + instance;
				break;
		}
		return url;
	}

	/**
	 * 是否是ip，以逗号分隔，表示是集群
	 *
	 * @param ip ip
	 * @return boolean 是否是集群
	 */
	private static boolean isCluster(String ip) {
		// Any comma marks a cluster. A null ip throws a NullPointerException here.
		return ip.contains(",");
	}

	/**
	 * 获取完整的dburl
	 *
	 * @param dbConfig dbConfig
	 * @return String dburl
	 */
	@SuppressWarnings("Duplicates")
	public static String getDbUrl(DBConfig dbConfig) {
		DBType dbType = dbConfig.getEnumDbType();
		String ip = dbConfig.getIp();
		int port = dbConfig.getPort();
		String db = dbConfig.getDbName();
		boolean isCluster = isCluster(dbConfig.getIp());
		if (isCluster) {
			String clusterDbUrl = ip + ":" + port;
			return DataSourceURLs.genClusterUrl(dbType, clusterDbUrl, db);
		}
		return DataSourceURLs.genURL(dbType, ip, port, db);
	}

	/**
	 * After clearing, the next getDbConfig call reads ZooKeeper (or MC) again. The isDBConfigured
	 * system property is left as it was.
	 */
	public static void clearCache() {
		dbConfigMap.clear();
	}
}
