/*
 * Supported database kinds, each with an id string. Seven reuse Druid JdbcConstants names, with
 * postgresql and gs sharing the same one, and the rest carry their own literal id.
 */
package kd.bos.xdb.datasource;

import com.alibaba.druid.util.JdbcConstants;

public enum DBType {
	mysql(JdbcConstants.MYSQL.name()),
	oracle(JdbcConstants.ORACLE.name()),
	dm(JdbcConstants.DM.name()),
	postgresql(JdbcConstants.POSTGRESQL.name()),
	gs(JdbcConstants.POSTGRESQL.name()),
	gs100("gs100"),
	sqlserver(JdbcConstants.SQL_SERVER.name()),
	gaussdb("gaussdb"),
	kingbase("kingbase"),
	derby(JdbcConstants.DERBY.name()),
	tdsql("tdsql"),
	gbase("gbase"),
	tidb("tidb"),
	vastbase("vastbase"),
	yasdb("yasdb"),
	oceanbase_oracle("oceanbase_oracle"),
	hana("hana");

	private String id;

	DBType(String id) {
		this.id=id;
    }

    public String getId() {
        return id;
    }
}
