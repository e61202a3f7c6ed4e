package kd.bos.dts.impl.fulltext;

import kd.bos.dts.AbstractSqlOutput;
import kd.bos.dts.multientity.MultiEntity;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * SQL-based Elasticsearch output. It passes trans to AbstractSqlOutput unchanged and only adds
 * main-entity lookup from the shared mapper's multi-entity definition, returning the entity number
 * itself when there is none.
 */
public class ESSqlOutput extends AbstractSqlOutput {

	protected Mapper mapper;

	private MultiEntity mulEntity = null;

	public ESSqlOutput(DestinationTransRule destinationRule) {
		super(destinationRule);
		this.mapper = EsMapperFactory.getMapper(destinationRule.getMappingrule(), destinationRule.getRegion());
		this.mulEntity = mapper.getMultiEntity();
	}

	@Override
	public void trans(String type, DataSyncValue value) {
		super.trans(type, value);
	}

	@Override
	public String getMainEntity(String entityNumber) {

		if (mulEntity == null) {
			return entityNumber;
		}

		return mulEntity.getMainEntityNumber(entityNumber);
	}
}
