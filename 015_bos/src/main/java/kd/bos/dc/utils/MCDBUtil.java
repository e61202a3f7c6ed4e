/*
 * Caches Druid connection pools per account and credentials, and opens JDBC connections either
 * from those pools or directly through a cached driver instance. Pools are keyed by account id,
 * username and password. getConnection(Account, Properties) builds a pool lazily through
 * initalDataSource and rebuilds one that was closed, while removeDataSouce closes every pool of an
 * account. The direct path picks a Driver by the database type from DriverType and refuses callers
 * that KDReflection reports as customer classes when security is enabled. Both paths first align
 * "user" and "username" and pass each new connection through KSQLExtensionsRegister.
 */
package kd.bos.dc.utils;

import com.alibaba.druid.pool.DataSourceDisableException;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.db.datasource.DataSourceChangedLogger;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.DriverType;
import kd.bos.ksql.extension.KSQLExtensionsRegister;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.security.PermissionManager;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

public class MCDBUtil {
	/**
	 * Pools keyed by createDataSourceKey; the concurrent map lets lookup, lazy creation and
	 * removal run from several threads.
	 */
	private static Map<String, DruidDataSource> dsMap = new ConcurrentHashMap();
	public static boolean IS_IN_TEST_ENV = false;

	/**
	 * One Driver per database type code, so different driver class names that map to the same type
	 * share the first instance created.
	 */
	private static Map<Integer, Driver> driverMap = new ConcurrentHashMap();

	/**
	 * A null id does nothing. Example: prefix "A1#" matches "A1#sa#x" but not "A10#sa#x", because
	 * the separator is part of the prefix.
	 */
	public static void removeDataSouce(String accountId) {
		PermissionManager.check();
		if (accountId == null) {
			return;
		}
		DataSourceChangedLogger.log("MCDBUtil on remove datasource, accountId=" + accountId);
		String prefix = accountId + '#';
		// Iterates over a copy of the keys so entries can be removed inside the loop.
		for (String key : new ArrayList<>(dsMap.keySet())) {
			DataSourceChangedLogger.log("MCDBUtil check key with prefix " + prefix + ": " + keyForLog(key));
			if (!key.startsWith(prefix)) {
				continue;
			}
			DruidDataSource ds = dsMap.remove(key);
			DataSourceChangedLogger.log("MCDBUtil remove datasource: " + keyForLog(key));
			// remove returns null if another thread already took the entry.
			if (ds != null) {
				try {
					DataSourceChangedLogger.log("MCDBUtil close datasource: " + ds);
					ds.close();
				} catch (Exception e) {
					DataSourceChangedLogger.log("MCDBUtil close datasource error: " + e.getMessage());
					DisCardUtil.discard();
				}
			}
		}
	}

	// the data source key carries the password, so only the account part is logged
	private static String keyForLog(String key) {
		int first = key.indexOf('#');
		return first < 0 ? key : key.substring(0, first) + "#***";
	}

	/**
	 * Returns null for a null account. A missing pool is created and a closed one is dropped and
	 * recreated; any failure is logged and rethrown as RuntimeException, with a retry hint when
	 * the pool was disabled.
	 */
	public static Connection getConnection(Account currentAccount, Properties properties) {
		if (currentAccount == null) {
			return null;
		}

		// Runs before the key is built, so properties holding only "user" produce the same key as
		// ones holding "username".
		fixProperties(properties);

		try {
			String key = createDataSourceKey(currentAccount, properties);
			DruidDataSource ds = dsMap.get(key);

			if (ds == null) {
				initalDataSource(currentAccount, properties);
				ds = dsMap.get(key);
			} else if (ds.isClosed()) {
				dsMap.remove(key);
				initalDataSource(currentAccount, properties);
				ds = dsMap.get(key);
			}
			return KSQLExtensionsRegister.handleLoginConnectionAfterInit(ds.getConnection());
		} catch (Throwable e) {
			if (e instanceof DataSourceDisableException) {
				String msg = "Get db connection failed, datasource was closed(pwd changed or tenant removed), please retry.";
				DataSourceChangedLogger.log(msg);
				throw new RuntimeException(msg, e);
			}
			String msg = "Get db connection failed: " + e.getMessage();
			DataSourceChangedLogger.log(msg);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * computeIfAbsent builds at most one pool per key under concurrent callers, but keeps an
	 * existing pool even when closed, which is why getConnection removes closed pools first.
	 */
	public static void initalDataSource(Account currentAccount, Properties properties) {
		PermissionManager.check();
		fixProperties(properties);

		String key = createDataSourceKey(currentAccount, properties);
		dsMap.computeIfAbsent(key, k -> {
			return getDataSource(properties);
		});
	}

	private static DruidDataSource getDataSource(Properties properties) {
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setUrl(properties.getProperty("url"));
		dataSource.setUsername(properties.getProperty("username"));
		dataSource.setPassword(properties.getProperty("password"));
		dataSource.setDriverClassName(properties.getProperty("driverClassName"));
		dataSource.setConnectProperties(properties);

		// Two initial connections, one minimum idle, abandoned connections reclaimed after 600
		// seconds, borrowers wait up to 20 seconds, idle checks every 20 seconds.
		dataSource.setInitialSize(2);
		dataSource.setMinIdle(1);
		dataSource.setMaxActive(getMaxActive());
		dataSource.setRemoveAbandoned(true);
		dataSource.setRemoveAbandonedTimeout(600);
		dataSource.setMaxWait(20000L);
		dataSource.setTimeBetweenEvictionRunsMillis(20000L);
		// Derby validates with "values 1"; other databases query t_open_3rdapps, so that table
		// must exist for borrow and idle validation to pass.
		if (isDerbyType(dataSource.getDriverClassName())) {
			dataSource.setValidationQuery("values 1");
		} else {
			dataSource.setValidationQuery("select  1 from t_open_3rdapps");
		}
		dataSource.setTestWhileIdle(true);
		dataSource.setTestOnBorrow(true);
		DataSourceChangedLogger.log("MCDBUtil createDataSource: " + dataSource.getUrl());
		return dataSource;
	}

	private static boolean isDerbyType(String driverName) {
		// Case-insensitive substring match; driverName must not be null.
		return driverName.toLowerCase().indexOf("org.apache.derby.jdbc") != -1;
	}

	/**
	 * The system property login_conection_pools overrides the default of 50 when non-empty and
	 * numeric; for example "80" gives 80.
	 */
	private static int getMaxActive() {
		int DEFAULT_VAULE = 50;
		String maxActiveString = System.getProperty("login_conection_pools");
		if (StringUtils.isNotEmpty(maxActiveString) && StringUtils.isNumericString(maxActiveString)) {
			DEFAULT_VAULE = Integer.parseInt(maxActiveString);
		}

		return DEFAULT_VAULE;
	}

	/**
	 * Opens an unpooled connection. With security enabled it finds the first caller outside
	 * MCDBUtil and throws a security exception if that caller is a customer class.
	 */
	public static Connection getConnection(Properties properties) throws Exception {
		fixProperties(properties);
		if (KDReflection.isEnableSecurity()) {
			KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new Class[] { MCDBUtil.class });
			if (KDReflection.isCustomerClass(caller.getCallerClass())) {
				String msg = Resources.get("bos-dbengine", "MCDBUtil_0", "禁止获取数据连接: ", new Object[0])
						+ caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller
								.getCallStackDepth());
				throw KDReflection.securityException(msg);
			}
		}
		final String cls = properties.getProperty("driverClassName");
		int dbType = getDBTypeByDriver(cls);
		// If instantiation fails, the RuntimeException leaves nothing cached for that type, so the
		// next call tries again.
		Driver driver = driverMap.computeIfAbsent(dbType, type -> {
			try {
				synchronized (driverMap) {
					return (Driver) Class.forName(cls).newInstance();
				}
			} catch (Exception ex) {
				throw new RuntimeException(
						"Create driver instance  " + cls + " failed: " + ex.getMessage(), ex);
			}
		});
		if (!properties.containsKey("user") && properties.getProperty("username") != null) {
			properties.setProperty("user", properties.getProperty("username"));
		}
		String url = properties.getProperty("url");
		try {
			return KSQLExtensionsRegister
					.handleLoginConnectionAfterInit(driver.connect(url, properties));
		} catch (Exception e) {
			// Rewraps connect failures with the url in the message.
			throw new Exception("MC getConnection error, url=" + url + ": " + e.getMessage(), e);
		}
	}

	private static int getDBTypeByDriver(String driver) {
		return DriverType.getDriverTypeByString(driver).getDbType();
	}

	/**
	 * Builds properties holding only the driver class and url, then goes through
	 * getConnection(Properties), including its security check.
	 */
	public static Connection getConnection(String driverName, String url) throws Exception {
		return KSQLExtensionsRegister
				.handleLoginConnectionAfterInit(getConnection(getDBProperties(driverName, url)));
	}

	public static Properties getDBProperties(String driverName, String url) {
		Properties properties = new Properties();
		properties.setProperty("driverClassName", driverName);
		properties.setProperty("url", url);
		return properties;
	}

	/**
	 * Copies each name to the other only when missing; for example {user=sa} gains username=sa,
	 * while a set holding both keeps both values.
	 */
	private static void fixProperties(Properties properties) {
		if (!properties.containsKey("user") && properties.getProperty("username") != null) {
			properties.setProperty("user", properties.getProperty("username"));
		}
		if (!properties.containsKey("username") && properties.getProperty("user") != null) {
			properties.setProperty("username", properties.getProperty("user"));
		}
	}

	/**
	 * Example: account "A1", username "sa", password "p" gives "A1#sa#p"; a missing username or
	 * password appears as "null" in the key.
	 */
	private static String createDataSourceKey(Account currentAccount, Properties properties) {
		return currentAccount.getAccountId() + '#' + properties.getProperty("username") + '#'
				+ properties.getProperty("password");
	}
}
