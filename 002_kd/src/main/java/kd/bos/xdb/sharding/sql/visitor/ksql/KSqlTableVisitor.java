package kd.bos.xdb.sharding.sql.visitor.ksql;

import kd.bos.xdb.sharding.sql.visitor.mysql.MySqlTableVisitor;

/**
 * 只要表名正确
 *
 */
public class KSqlTableVisitor extends MySqlTableVisitor {

	
}
