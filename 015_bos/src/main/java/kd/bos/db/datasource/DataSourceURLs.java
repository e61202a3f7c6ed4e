/*
 * Builds JDBC URLs by mapping the local DBType onto the xdb DBType of the same name and delegating
 * to the xdb DataSourceURLs. Cluster URLs are built by generating a single-host URL with
 * placeholder host and port and then putting the cluster address in their place.
 */
package kd.bos.db.datasource;

import kd.bos.db.DBType;

/**
 * 按库类型生成连接串, 交给 kd.bos.xdb.datasource.DataSourceURLs。
 */
public class DataSourceURLs {

	/**
	 * 达梦集群连接串中的服务名: jdbc:dm://DMSERVER?DMSERVER=(host:port,...)
	 */
	public static final String dmClusterServerName = "DMSERVER";

	private static final String CLUSTER_HOSTS = "cluster.hosts";
	private static final int CLUSTER_PORT = 1;

	private DataSourceURLs() {
	}

	public static String genURL(DBType dbType, String ip, int port, String db) {
		return kd.bos.xdb.datasource.DataSourceURLs.genURL(toXDBType(dbType), ip, port, db);
	}

	/**
	 * 集群连接串: 以集群地址(host:port,host:port)代替单机的 ip:port
	 */
	public static String genClusterUrl(DBType dbType, String clusterDbUrl, String db) {
		// Works only if the generated URL holds the literal text "cluster.hosts:1"; otherwise the
		// replace changes nothing.
		return genURL(dbType, CLUSTER_HOSTS, CLUSTER_PORT, db).replace(CLUSTER_HOSTS + ':' + CLUSTER_PORT, clusterDbUrl);
	}

	/**
	 * 同名对应
	 */
	private static kd.bos.xdb.datasource.DBType toXDBType(DBType dbType) {
		// The lower-cased name must match an xdb constant exactly; otherwise valueOf throws
		// IllegalArgumentException.
		return kd.bos.xdb.datasource.DBType.valueOf(dbType.name().toLowerCase());
	}
}
