package kd.bos.dts.impl.fulltext;

import java.util.List;

import kd.bos.dts.AbstractOutput;
import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.multientity.MultiEntity;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Incremental Elasticsearch output. Insert, update and delete batches all go through doTrans,
 * which routes a batch by its first row's table to the mapper's index and applies the rows there;
 * DDL is ignored. getMainEntity maps a child entity to its main entity when the mapper defines
 * multi-entity relations, and otherwise returns the number unchanged.
 */
public class ESOutput extends AbstractOutput {

	private Mapper mapper;

	private MultiEntity mulEntity = null;

	public ESOutput(DestinationTransRule destinationRule) {
		super(destinationRule);
		this.mapper = EsMapperFactory.getMapper(destinationRule.getMappingrule(), destinationRule.getRegion());
		this.mulEntity = mapper.getMultiEntity();
	}

	private void doTrans(List<RowInfo> esconsumers) {

		if (esconsumers.isEmpty()) {
			return;
		}

		String tableName = esconsumers.get(0).getTable();
		// A batch whose table the mapper rejects is dropped without error, whatever the operation
		// type.
		if (!mapper.checkTable(tableName)) {
			return;
		}

		String indexName = mapper.getIndexName(tableName);

		ESAccess.get(region).applyRows(indexName, esconsumers, mapper.getESDataType(), mapper);
	}

	@Override
	public void deleteTrans(List<RowInfo> esconsumers) {
		doTrans(esconsumers);
	}

	@Override
	public void insertTrans(List<RowInfo> esconsumers) {
		doTrans(esconsumers);

	}

	@Override
	public void updateTrans(List<RowInfo> esconsumers) {
		doTrans(esconsumers);
	}

	@Override
	public void ddlTrans(String ddl) {

	}

	@Override
	public String getMainEntity(String entityNumber) {

		if (mulEntity == null) {
			return entityNumber;
		}

		return mulEntity.getMainEntityNumber(entityNumber);
	}

}
