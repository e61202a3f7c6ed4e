/*
 * Picks the single-value binder and the batch binder for a database type: gaussdb gets the
 * OpenGauss variants, and every other type gets the common ones. Single-value binders are shared
 * instances created once, while batch binders are built fresh on each call around the given
 * statement.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;
import kd.bos.xdb.parameter.batch.CommonBatchFiller;
import kd.bos.xdb.parameter.batch.OpenGaussBatchFiller;

/**
 * 参数处理类工厂<br>
 */
public class ParameterFillerFactory {

	private static final Map<DBType, AbstractParameterFiller> cacheMap;
	private static final AbstractParameterFiller DEFAULT_PARAMETER_SETTER = new CommonParameterFiller();
	static {
		cacheMap = new ConcurrentHashMap<>();
		cacheMap.put(DBType.gaussdb, new OpenGaussParameterFiller());
		//需添加其他dbtype的参数filler
	}

	public static AbstractParameterFiller get(DBType dbType) {
		// A type with no entry in the map gets the shared common binder.
		AbstractParameterFiller abstractParameterFiller = cacheMap.get(dbType);
		if(null != abstractParameterFiller) {
			return abstractParameterFiller;
		}
		return DEFAULT_PARAMETER_SETTER;
	}

	/**
	 * 批量插入filler<br>
	 */
	public static AbstractBatchFiller getBatchSetter(DBType dbType , boolean isExpand, PreparedStatement pstmt) {
		// Each call creates a new batch filler tied to this pstmt and expand flag.
		switch (dbType) {
		case gaussdb: {
			return new OpenGaussBatchFiller(isExpand, pstmt);
		}
		default: {
			return new CommonBatchFiller(isExpand, pstmt);
		}
		}
	}
}
