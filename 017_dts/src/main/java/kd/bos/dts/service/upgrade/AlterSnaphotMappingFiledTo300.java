/*
 * Same column widening as the config-table task, applied to FMAPPINGRULE on
 * T_DTS_SYNCCONFIGSNAPSHOT; its distinct task id lets t_dts_upgrade track each one separately.
 */
package kd.bos.dts.service.upgrade;

public class AlterSnaphotMappingFiledTo300 extends AbstractUpgrade {
	private static final String[] sql = {
			"EXEC p_AlterColumn 'T_DTS_SYNCCONFIGSNAPSHOT', 'FMAPPINGRULE', 'NVARCHAR(300)', 'NOT NULL', ' ', ''' ''';" };

	@Override
	public String getUpgradeTaskId() {
		return "AlterSnaphotMappingFiledTo300";
	}

	@Override
	public String getDescription() {
		return "alter t_dts_syncconfigsnapshot fmappingrule to 300";
	}

	@Override
	public String[] getTaskSql() {
		return sql;
	}
}
