/*
 * Turns a configuration change into delete, metadata-create and data-import steps for one
 * destination. Subclasses decide how rows are sent, how fields are removed and how large each
 * batch is. The constructor fixes the region from the rule. updateEntity either rebuilds
 * everything or applies only the field differences. initImportEntityData has QueryAndImport feed
 * rows to doTransmitData in batches of getBatchSize.
 */
package kd.bos.dts.init;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dts.RowInfo;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.DestinationTransRule;

public abstract class AbstractInitialize implements Initialize {
	private DestinationTransRule destinationRule;
	protected String region;

	public AbstractInitialize(DestinationTransRule destinationRule) {
		this.destinationRule = destinationRule;
		String region = destinationRule.getRegion();
		// A null or empty region from the rule becomes "quicksearch"; for example "" gives
		// "quicksearch", while "abc" is kept.
		if (region == null || region.length() == 0) {
			region = "quicksearch";
		}
		this.region = region;
	}

	/**
	 * Does nothing by default, so subclasses that need metadata before import must override it.
	 */
	@Override
	public void initCreateEntityMeta(final SyncConfigInfo scinfo) {
	}

	public abstract void doTransmitData(List<RowInfo> rowInfos);

	protected abstract int getBatchSize();

	@Override
	public final void updateEntity(SyncConfigCompareInfo compare) {
		// 如果是全部更新 做/取消全部匹配，那么删除旧的索引，然后执行导入和创建
		if (compare.isAllFields() || compare.isNewAllFields()) {
			deleteEntity(compare);
			// 将新的字段全部赋予旧配置项目
			compare.setConfiggedEntityfields(compare.getConfiggedNewEntityFileds());
			initCreateEntityMeta(compare);
			initImportEntityData(compare);
			return;
		}

		// The sets drop duplicates. Example: old "a,b,c" and new "b,d" give deleted "a,c" and
		// added "d"; the join order follows the hash sets.
		Set<String> oldFields = new HashSet<String>(4);
		Set<String> newFields = new HashSet<String>(4);
		for (String filed : compare.getConfiggedEntityfields().split(",")) {
			oldFields.add(filed);
		}
		for (String filed : compare.getConfiggedNewEntityFileds().split(",")) {
			newFields.add(filed);
		}
		Set<String> addedSet = new HashSet<String>(newFields);
		addedSet.removeAll(oldFields);
		Set<String> deletedSet = new HashSet<String>(oldFields);
		deletedSet.removeAll(newFields);
		String deleteFileds = deletedSet.stream().collect(Collectors.joining(","));
		String addFileds = addedSet.stream().collect(Collectors.joining(","));
		// 删除的字段
		if (deleteFileds.length() > 0) {
			deleteEntityFileds(compare, deleteFileds);
		}
		// 新增的字段
		if (addFileds.length() > 0) {
			// A copy limited to the added fields keeps create and import incremental and leaves
			// the field list of compare unchanged.
			SyncConfigCompareInfo compareAdded = new SyncConfigCompareInfo(compare);
			compareAdded.setConfiggedEntityfields(addFileds);
			// 增量更新
			initCreateEntityMeta(compareAdded);
			initImportEntityData(compareAdded);
			// 处理动态属性
			String dynFields = compareAdded.getDynEntityfields();
			// Dynamic fields found while adding are copied onto compare because the caller reads
			// them from compare after this returns.
			if (dynFields != null && dynFields.length() > 0) {
				for (String dynField : dynFields.split(",")) {
					compare.addDynFiled(dynField);
				}
			}
		}
	}

	protected abstract void deleteEntityFileds(SyncConfigCompareInfo compare, String deleteFileds);

	@Override
	public final void initImportEntityData(SyncConfigInfo scinfo) {
		// The intersection cast makes the lambda Serializable, so the consumer passed to
		// QueryAndImport can be serialized.
		Consumer<List<RowInfo>> consumer = (Consumer<List<RowInfo>> & Serializable) data -> doTransmitData(data);
		QueryAndImport.get().initImportData(destinationRule, scinfo, getBatchSize(), consumer);
	}

}
