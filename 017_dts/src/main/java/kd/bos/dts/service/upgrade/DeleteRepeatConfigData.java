/*
 * Removes duplicate rows from T_DTS_DATASYNCCONFIG, keeping the row with the highest FID for each
 * combination of destination type, entity number, mapping rule and region. It overrides execute to
 * find duplicates in Java rather than running getTaskSql, then deletes the surplus ids and marks
 * the task done in one new transaction.
 */
package kd.bos.dts.service.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.orm.datasync.DtsThreadContext;

public class DeleteRepeatConfigData extends AbstractUpgrade {

	private static final String[] sql = {
			"delete from T_DTS_DATASYNCCONFIG where FID "
					+ "in (select a.FID from (select FID from T_DTS_DATASYNCCONFIG group by "
					+ "FENTITYNUMBER,FDESTINATIONTYPE,FREGION ,fmappingrule "
					+ "having count(FID) > 1) a) "
					+ "and FID not in ( select b.id from (select max(FID) id from T_DTS_DATASYNCCONFIG "
					+ "group by FENTITYNUMBER,FDESTINATIONTYPE,FREGION,fmappingrule "
					+ "having count(FID)>1) b)" };

	@Override
	public String getUpgradeTaskId() {
		return "DeleteRepeatConfigData";
	}

	@Override
	public String getDescription() {
		return "Delete Repeat Config Data";
	}

	@Override
	public String[] getTaskSql() {
		return sql;
	}

	@Override
	public void execute() {
		// 自定义删除
		List<Object> deleteIds = new ArrayList<>();
		// Rows come newest first, so the first row seen for a key is the one kept; for example
		// FIDs 30, 20 and 10 sharing a key keep 30 and collect 20 and 10 for deletion.
		try (DataSet ds = DB.queryDataSet("query", DBRoute.basedata,
				"select fdestinationtype, fentitynumber,fmappingrule,fregion,fid from T_DTS_DATASYNCCONFIG order by fid desc")) {
			Set<String> onlyKey = new HashSet<String>();
			ds.forEach(row -> {
				StringBuilder sb = new StringBuilder();
				sb.append(row.getString("fdestinationtype"));
				sb.append(row.getString("fentitynumber"));
				sb.append(row.getString("fmappingrule"));
				sb.append(row.getString("fregion"));
				if (!onlyKey.add(sb.toString())) {
					deleteIds.add(row.getLong("fid"));
				}
			});
		}
		try (TXHandle tx = TX.requiresNew();) {
			try (DtsThreadContext dtsContext = DtsThreadContext.create()) {
				// With no duplicates the delete is skipped but the task is still recorded as
				// complete.
				if (!deleteIds.isEmpty()) {
					String sql = "delete from  T_DTS_DATASYNCCONFIG where ";
					SqlBuilder builder = new SqlBuilder();
					builder.append(sql);
					builder.appendIn("fid", deleteIds);
					DB.execute(DBRoute.basedata, builder);
				}
				completeTask();
			}
		} catch (Exception e) {
			ExceptionLogger.error(AbstractUpgrade.class, "dts upgrade error", e);
		}
	}
}
