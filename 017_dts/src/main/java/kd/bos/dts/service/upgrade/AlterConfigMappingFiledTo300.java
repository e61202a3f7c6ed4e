/*
 * Upgrade task that widens FMAPPINGRULE on T_DTS_DATASYNCCONFIG to NVARCHAR(300) NOT NULL through
 * the p_AlterColumn procedure, then records its id as done.
 */
package kd.bos.dts.service.upgrade;

public class AlterConfigMappingFiledTo300 extends AbstractUpgrade {
	private static final String[] sql = {
			"EXEC p_AlterColumn 'T_DTS_DATASYNCCONFIG', 'FMAPPINGRULE', 'NVARCHAR(300)', 'NOT NULL', ' ', ''' ''';" };

	@Override
	public String getUpgradeTaskId() {
		return "AlterConfigMappingFiledTo300";
	}

	@Override
	public String getDescription() {
		return "alter t_dts_datasyncconfig fmappingrule to 300";
	}

	@Override
	public String[] getTaskSql() {
		return sql;
	}
}
