/*
 * Upgrade task that adds a unique index over entity number, destination type, region and mapping
 * rule on T_DTS_DATASYNCCONFIG, guarded by a KSQL_INDEXES check so rerunning it does nothing once
 * the index exists.
 */
package kd.bos.dts.service.upgrade;

public class CreateDtsConfigUniqeIndex extends AbstractUpgrade {

	private static final String[] sql = {
			"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_UNIQUE_ENTITY_DEST_REGION_MAPPING') "
			+ "CREATE UNIQUE INDEX IDX_UNIQUE_ENTITY_DEST_REGION_MAPPING ON T_DTS_DATASYNCCONFIG "
			+ "( FENTITYNUMBER ,FDESTINATIONTYPE ,FREGION ,FMAPPINGRULE );" };

	@Override
	public String getUpgradeTaskId() {
		return "ADD_UNIQEINDEX_IDX_UNIQUE_ENTITY_DEST_REGION_MAPPING_MAPPING";
	}

	@Override
	public String getDescription() {
		return "CreateDtsConfigUniqeIndex:alter uniqe index on t_dts_syncdataconfig";
	}

	@Override
	public String[] getTaskSql() {
		return sql;
	}

}
