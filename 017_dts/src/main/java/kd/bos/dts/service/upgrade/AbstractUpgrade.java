/*
 * Runs a one-off upgrade: execute runs each statement from getTaskSql on the basedata route inside
 * a new transaction, then completeTask records the task id in t_dts_upgrade so Upgrader skips it
 * later. Any exception is logged and swallowed, so a failed step never reaches completeTask and
 * the task stays unfinished for the next pass.
 */
package kd.bos.dts.service.upgrade;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.id.IDService;
import kd.bos.orm.datasync.DtsThreadContext;

public abstract class AbstractUpgrade implements Upgrade {

	/**
	 * Columns are task id, description and a generated long primary key.
	 */
	private String inserSql = "insert into t_dts_upgrade(ftaskid,fdesc,fid) values(?,?,?)";

	@Override
	public void execute() {
		try (TXHandle tx = TX.requiresNew();
				DtsThreadContext dtsContext = DtsThreadContext.create()) {
			String[] tasksqls = getTaskSql();
			for (String tasksql : tasksqls) {
				DB.execute(DBRoute.basedata, tasksql);
			}
			completeTask();
		} catch (Exception e) {
			ExceptionLogger.error(AbstractUpgrade.class, "dts upgrade error", e);
		}
	}

	/**
	 * 标识任务已完成
	 */
	protected void completeTask() {
		String desc = getDescription();
		if (desc == null || desc.length() == 0) {
			desc = this.getClass().getName();
		}
		DB.execute(DBRoute.basedata, inserSql,
				new Object[] { getUpgradeTaskId(), desc, IDService.get().genLongId() });
		ExceptionLogger.log(this.getClass(), "dtsUpgradefor: " + desc + " account: " + RequestContext.get().getAccountId());
	}

	public abstract String[] getTaskSql();

}
