/*
 * Writes each message at info level to the logger named kd.bos.db.datasource.DataSourceChanged,
 * which DataSourceManager and DataSourceInfo use for pool events.
 */
package kd.bos.db.datasource;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据源变更(创建、关闭、改密码、移除)日志
 */
public class DataSourceChangedLogger {

	private static final Log log = LogFactory.getLog("kd.bos.db.datasource.DataSourceChanged");

	private DataSourceChangedLogger() {
	}

	public static void log(String msg) {
		log.info(msg);
	}
}
