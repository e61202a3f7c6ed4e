/*
 * Maps a JDBC driver class name to its constant and database type code; getDriverTypeByString
 * finds the constant by exact class name, and getDbType gives the code.
 */
package kd.bos.dc.mc;

/**
 * 管理中心连库用的 JDBC 驱动类与其库类型编码(同账套数据库实例的类型编码)
 */
public enum DriverType {
	Oracle("oracle.jdbc.driver.OracleDriver", 0),
	PostgreSQL("org.postgresql.Driver", 1),
	MySQL("com.mysql.cj.jdbc.Driver", 2),
	/**
	 * Several drivers share one code, so a code does not lead back to a single constant.
	 */
	MySQL5("com.mysql.jdbc.Driver", 2),
	MariaDB("org.mariadb.jdbc.Driver", 2),
	DM("dm.jdbc.driver.DmDriver", 3),
	GS100("com.huawei.gauss.jdbc.ZenithDriver", 5),
	SQLServer("com.microsoft.sqlserver.jdbc.SQLServerDriver", 6),
	Derby("org.apache.derby.jdbc.EmbeddedDriver", 10),
	DerbyClient("org.apache.derby.jdbc.ClientDriver", 10),
	GaussDB("com.huawei.opengauss.jdbc.Driver", 14),
	KingBase("com.kingbase8.Driver", 15);

	private final String driverClassName;
	private final int dbType;

	DriverType(String driverClassName, int dbType) {
		this.driverClassName = driverClassName;
		this.dbType = dbType;
	}

	public int getDbType() {
		return dbType;
	}

	public static DriverType getDriverTypeByString(String driverClassName) {
		for (DriverType type : values()) {
			// The match is case-sensitive; a null or unlisted name falls through to the exception.
			if (type.driverClassName.equals(driverClassName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("unknown jdbc driver: " + driverClassName);
	}
}
