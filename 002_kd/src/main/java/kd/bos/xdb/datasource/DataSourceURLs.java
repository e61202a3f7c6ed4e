/*
 * Builds ksql-wrapped JDBC URLs from a database type, host, port and database name. genURL first
 * forms the base URL for the type. It then appends query parameters from the db.url.append system
 * property, and for mysql only a fixed set of driver defaults. appendURL adds only keys the URL
 * does not already carry, so the earlier source wins on a conflict.
 */
package kd.bos.xdb.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.exception.ExceptionUtil;

@Deprecated
public class DataSourceURLs {
	/**
	 * 是否使用MariaDB驱动的系统属性名
	 */
	private static final String PROPERTY_MYSQL_MARIADB = "datasource.mariadb";

	/** 是否在mysql(mariaDB)中使用mariaDB驱动 */
	private static boolean isUseMariaDbDriver() {
		return Boolean.parseBoolean(System.getProperty(PROPERTY_MYSQL_MARIADB, "false"));
	}

	public static String genURL(DBType dbType, final String ip, final int port, String db) {
		String appendURL = System.getProperty("db.url.append", "");//先读jvm参数
		String url = genURL0(dbType, ip, port, db);
		url = appendURL(url, appendURL);
		if (dbType == DBType.mysql) {
			url = appendURL(url, getDefaultMySqlAppendURL());
		}
		return url;
	}

	private static String genURL0(DBType dbType, final String ip, final int port, String db) {
		switch (dbType) {
		case oracle:
			// jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@XXXX:1521/XXXX
			return "jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@"
					+ ip + ":" + port + "/"
					+ db;
		case mysql: {
			String url;
			// Uses the MariaDB driver only when the datasource.mariadb system property is true
			// (case-insensitive); otherwise it uses the com.mysql.cj driver.
			if (isUseMariaDbDriver()) {
				url = "jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:jdbc:mariadb://" + ip + ":" + port + "/" + db;
			} else {
				url = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://" + ip + ":" + port + "/" + db;
			}
			return url;
		}
		case postgresql:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://"
					+ ip + ":" + port + "/" + db;
		case gs:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=gs:jdbc:postgresql://"
					+ ip + ":" + port + "/" + db;

		// Unlike the other cases, this URL carries no database name.
		case gs100:
			return "jdbc:ksql:com.huawei.gauss.jdbc.ZenithDriver:dbtype=gs100:jdbc:zenith:@"
					+ ip + ":" + port;
		case gaussdb:
			return "jdbc:ksql:com.huawei.opengauss.jdbc.Driver:dbtype=gaussdb:jdbc:opengauss://"
					+ ip + ":" + port + "/" + db;
		case derby:
			return "jdbc:ksql:org.apache.derby.jdbc.ClientDriver:dbtype=derby:jdbc:derby://"
					+ ip + ":" + port + "/" + db;
		case dm:
			return "jdbc:ksql:dm.jdbc.driver.DmDriver:dbtype=dm:jdbc:dm://"
					+ ip + ":" + port + "/" + db;
		case sqlserver:
			return "jdbc:ksql:com.microsoft.sqlserver.jdbc.SQLServerDriver:dbtype=sqlserver:jdbc:sqlserver://"
					+ ip + ":" + port + ";DatabaseName=" + db;
		case kingbase:
			return "jdbc:ksql:com.kingbase8.Driver:dbtype=kingbase:jdbc:kingbase8://"
					+ ip + ":" + port + "/" + db;
		// Types without a case here, such as tdsql or hana, are rejected with a wrapped, localized
		// error.
		default:
			throw ExceptionUtil
					.wrap(BosRes.get("bos-xdb", "DataSourceURLs_0", "不支持的数据库类型{0}:ip={1}, port={2}, db={3}", dbType, ip, port, db));
		}
	}

	/**
	 * 把appendURL拼到原url后面，如果其中有原url已经定义过的key，则忽略
	 */
	private static String appendURL(String url, String appendURL) {
		Map<String, String> existsMap;
		int p = url.indexOf('?');
		if (p != -1) {
			existsMap = toMap(url.substring(p + 1));
		} else {
			existsMap = new HashMap<>();
		}

		StringBuilder sb = new StringBuilder(url);
		// A URL with no '?' yet starts its query string with the first appended pair; later pairs
		// are joined with '&'.
		char link = (p == -1) ? '?' : '&';
		Map<String, String> appendMap = toMap(appendURL);
		// Pairs are added in TreeMap key order. Example: url …/db?a=1 with append "b=2&a=9" gives
		// …/db?a=1&b=2.
		for (Map.Entry<String, String> entry : appendMap.entrySet()) {
			String key = entry.getKey();
			if (!existsMap.containsKey(key)) {
				sb.append(link).append(key).append('=').append(entry.getValue());
				link = '&';
			}
		}
		return sb.toString();
	}
	
	private static Map<String, String> toMap(String appendURL) {
		if (appendURL.startsWith("&") || appendURL.startsWith("?")) {
			appendURL = appendURL.substring(1);
		}

		Map<String, String> map = new TreeMap<>();
		String[] ps = appendURL.split("&");
		for (String s : ps) {
			int eq = s.indexOf('=');
			// Segments with no '=' or nothing after it, such as "flag" or "key=", are dropped;
			// "=x" is kept under an empty key.
			if (eq == -1 || eq == s.length() - 1) {
				// ignore
			} else {
				map.put(s.substring(0, eq), s.substring(eq + 1));
			}
		}

		return map;
	}

	/**
	 * serverTimezone默认从jvm参数读取
	 */
	private static String getDefaultMySqlAppendURL() {
		// The time zone comes from the mysql.serverTimezone system property, with a fixed default
		// when it is unset.
		String serverTimezone = System.getProperty("mysql.serverTimezone", "Asia/Shanghai");
		String common = "serverTimezone=" + serverTimezone + "&zeroDateTimeBehavior=round&useUnicode=true&characterEncoding=UTF-8" +
				"&rewriteBatchedStatements=true";
		String fetch =
				"&allowLoadLocalInfile=true&allowMultiQueries=true&defaultFetchSize=1000&useCursorFetch=true"
				+ "&useServerPrepStmts=true&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
		String batch = "&useServerPrepStmts=false&useCompression=true";
		return common + fetch;
	}

}
