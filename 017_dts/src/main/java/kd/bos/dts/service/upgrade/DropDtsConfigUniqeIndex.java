/*
 * Upgrade task that drops the older unique index IDX_UNIQUE_ENTITY_DEST_REGION from
 * T_DTS_DATASYNCCONFIG if KSQL_INDEXES lists it, clearing the way for the four-column index.
 */
package kd.bos.dts.service.upgrade;

public class DropDtsConfigUniqeIndex extends AbstractUpgrade {
	
	private static final String[] sql = { 
			"IF EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_UNIQUE_ENTITY_DEST_REGION') "
			+ "DROP INDEX T_DTS_DATASYNCCONFIG.IDX_UNIQUE_ENTITY_DEST_REGION;" };

	@Override
	public String getUpgradeTaskId() {
		return "Drop_UNIQEINDEX_IDX_UNIQUE_ENTITY_DEST_REGION";
	}

	@Override
	public String getDescription() {
		return "DropDtsConfigUniqeIndex alter uniqe index on t_dts_syncdataconfig";
	}

	@Override
	public String[] getTaskSql() {
		return sql;
	}

}
