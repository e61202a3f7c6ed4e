/*
 * Full-load initializer for an Elasticsearch destination. The constructor gets a shared Mapper for
 * the rule's mapping rule and region, and doTransmitData writes each batch of rows into the index
 * the mapper names for the batch's table. The schema operations (create entity meta, delete
 * fields, delete entity) build match properties through FullTextMatchProperties and apply them
 * through the mapper. Each then clears the fulltext metaconfig refresh flag in NotifyCache. Child
 * entities of a multi-entity mapping are skipped, so initialization runs only through their main
 * entity.
 */
package kd.bos.dts.impl.fulltext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.NotifyCache;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.init.AbstractInitialize;
import kd.bos.dts.multientity.MultiEntity;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.fulltext.MatchProperty;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ES全文检索初始化 <br>
 * 初始化动作（全量作业）通过mapping把原数据映射到ES目的
 * 
 *
 */
public class ESInitialize extends AbstractInitialize {

	private Mapper mapper;

	private MultiEntity mulEntity = null;

	private static final Logger logger = LoggerFactory.getLogger(ESInitialize.class);

	public ESInitialize(DestinationTransRule destinationRule) {
		super(destinationRule);
		this.mapper = EsMapperFactory.getMapper(destinationRule.getMappingrule(), destinationRule.getRegion());
		// Null when the mapper has no multi-entity definition; isSkip then treats every entity as
		// a main entity.
		this.mulEntity = mapper.getMultiEntity();
	}

	@Override
	protected int getBatchSize() {

		// The system property dts.fulltext.init.batchsize overrides the batch size; without it the
		// size is 1000.
		return Integer.getInteger("dts.fulltext.init.batchsize", 1000);
	}

	@Override
	public void doTransmitData(List<RowInfo> esconsumers) {

		if (esconsumers.isEmpty()) {
			return;
		}

		// The whole batch is routed by its first row's table, so rows from other tables in the
		// same batch go to that same index. A batch whose table the mapper rejects is dropped with
		// no error.
		String tableName = esconsumers.get(0).getTable();
		if (!mapper.checkTable(tableName)) {
			return;
		}

		String indexName = mapper.getIndexName(tableName);

		ESAccess.get(region).applyRows(indexName, esconsumers, mapper.getESDataType(), mapper);
	}

	@Override
	public void initCreateEntityMeta(SyncConfigInfo scinfo) {
		List<MatchProperty> match = this.getMatchProperties(scinfo, null);
		mapper.initCreateEntityMeta(scinfo.getEntitynumber(), match);
		NotifyCache.get().remove(NotifyCache.FULLTEXT_METACONFIG_NEEDREFRESH);
		logger.info("initCreateEntityMeta sucess:" + scinfo);
	}

	@Override
	protected void deleteEntityFileds(SyncConfigCompareInfo compare, String deleteFileds) {

		List<MatchProperty> match = this.getMatchProperties(compare, deleteFileds);
		mapper.deleteEntityFileds(compare.getEntitynumber(), match);
		NotifyCache.get().remove(NotifyCache.FULLTEXT_METACONFIG_NEEDREFRESH);
	}

	@Override
	public void deleteEntity(SyncConfigInfo compare) {
		mapper.deleteEntity(compare.getEntitynumber());
		NotifyCache.get().remove(NotifyCache.FULLTEXT_METACONFIG_NEEDREFRESH);
	}

	/**
	 * The field list comes from specFieldsStr when it is given, otherwise from the configured
	 * entity fields. For "a,b" the property set is {a,b}. A null or blank string, or one that
	 * contains "*", leaves properties null, and the raw string is still passed to the helper. Any
	 * dynamic field names the helper adds to dynFieldReturn are then recorded on scinfo.
	 */
	private List<MatchProperty> getMatchProperties(SyncConfigInfo scinfo, String specFieldsStr) {

		String entityNumber = scinfo.getEntitynumber();

		String filedsStr = scinfo.getConfiggedEntityfields();

		if (specFieldsStr != null) {
			filedsStr = specFieldsStr;
		}

		Collection<String> properties = null;

		if (filedsStr != null && filedsStr.trim().length() > 0) {
			if (filedsStr.indexOf("*") < 0) {// 不包含通配符，转换为集合传入
				properties = new HashSet<>(2);
				String[] fileds = filedsStr.split(",");
				for (String filed : fileds) {
					properties.add(filed);
				}
			}
		}

		List<String> dynFieldReturn = new ArrayList<>();

		List<MatchProperty> matchProperties = FullTextMatchProperties.getMatchProperties(dynFieldReturn, entityNumber,
				properties, filedsStr, specFieldsStr);

		dynFieldReturn.forEach(v -> scinfo.addDynFiled(v));

		return matchProperties;

	}

	@Override
	public boolean isSkip(SyncConfigInfo compare) {
		if (mulEntity == null) {
			return false;
		}

		// 子实体初始化不执行，自实体变更存在修改时通过主实体初始化
		boolean isMain = mulEntity.isMainEntity(compare.getEntitynumber());

		// Returns true, meaning skip, for any entity that the multi-entity mapping does not report
		// as a main entity.
		return !isMain;

	}

	@Override
	public void notifyEndInit(OperationType opType, String entityNumber) {
		mapper.endInit(opType.getName(), entityNumber);
	}

}
