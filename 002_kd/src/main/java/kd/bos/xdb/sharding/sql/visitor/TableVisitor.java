/*
 * Defines a visitor that gathers table sources from a statement and chooses its implementation.
 * The KSQL setting in XDBConfig takes precedence over the database type. Otherwise only MySQL is
 * supported, and any other type raises UnsupportedOperationException with a localized message. The
 * no-argument factory reads the type from the current connection holder.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.sharding.sql.visitor.ksql.KSqlTableVisitor;
import kd.bos.xdb.sharding.sql.visitor.mysql.MySqlTableVisitor;

public interface TableVisitor extends SQLASTVisitor{

	
	public static TableVisitor create(DBType dbType) {
		// When KSQL is enabled the dbType argument is ignored, so even an unsupported type gets a
		// visitor.
		if(XDBConfig.get().isUseKSQL()) {
			return new KSqlTableVisitor();
		}
		switch(dbType)
		{
		case mysql:
			return new MySqlTableVisitor();
		default:
			throw new UnsupportedOperationException(
					BosRes.get("bos-xdb", "TableVisitor_0", "不支持db类型:{0} ", dbType));
		}
	}
	
	/**
	 * 根据当前连接的db类型返回合适的sql内容管理对象，在需要db类型明确的情况下聚合了db类型的判定
	 */
	public static TableVisitor create() {
		return create(ConnectionProvider.get().getConnectionHolder().getDBType());
	}
	
	public List<SQLExprTableSource> getTableSources();
	
	
}
