/*
 * Reads an entity's rows through the ORM and delivers them to a destination in batches of
 * batchSize. initImportData picks the starting point. When there is a timing-sequence field (a
 * bigint primary key serves as one if none is configured), it reads the saved progress position,
 * deletes destination rows at the resume value and reads from that value upward in ascending
 * order. importData builds row generators for plain, multilingual, entry or relation-table data,
 * feeds every queried row to each of them and flushes them every batchSize rows through accept.
 * accept records progress around each flush and routes failures to logging and retry.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ApplyException;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.init.async.AsyncInitializeImport;
import kd.bos.dts.latch.BatchLatchFactory;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.rateofprogress.Rateofprogress;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.rateofprogress.RateofprogressInfo;
import kd.bos.dts.retry.DtsRetryContext;
import kd.bos.dts.retry.Retry;
import kd.bos.dts.retry.RetrySourceType;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.TableInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * Singleton reached through get(); it keeps no instance fields, so all state lives in method
 * locals and the progress store.
 */
public class QueryAndImport {
	private QueryAndImport() {
	};

	public static QueryAndImport get() {
		return Holder.instance;
	}

	/**
	 * The JVM creates the instance once, when get() first loads this holder class.
	 */
	private static class Holder {
		private static QueryAndImport instance = new QueryAndImport();
	}

	/**
	 * Builds the column list from the configured fields. Duplicates and empty items are dropped
	 * and the primary key is always added, so every row carries its key. For example, "name,,code"
	 * with key id becomes some ordering of name, code and id, in HashSet order. A blank or "*"
	 * setting selects all columns.
	 */
	private DataSet getSource(SyncConfigInfo scinfo, ISimpleProperty pk, QFilter[] filters, String orderBys) {
		String entityNumber = scinfo.getEntitynumber();
		final String filedsStr;
		String filedsStrTmp = scinfo.getEntityfields();
		if (filedsStrTmp != null && filedsStrTmp.trim().length() > 0 && !"*".equals(filedsStrTmp)) {
			Set<String> filedSet = new HashSet<>(4);
			String[] split = filedsStrTmp.split(",");
			for (String s : split) {
				if (!StringUtils.isEmpty(s))
					filedSet.add(s);
			}
			if (pk != null) {
				filedSet.add(pk.getName());
			}
			filedsStrTmp = filedSet.stream().collect(Collectors.joining(","));
		} else {
			filedsStrTmp = "*";
		}
		filedsStr = filedsStrTmp;
		return getSource(DestinationType.getType(scinfo.getDestinationtype()), entityNumber, filedsStr, filters,
				orderBys);
	}

	/**
	 * entityNumber is passed both as the query's algo key and as the entity. A null orderBys
	 * selects the overload without ordering.
	 */
	private DataSet getSource(DestinationType destinationType, String entityNumber, final String filedsStr,
			QFilter[] filters, String orderBys) {
		ORM orm = ORM.create();
		if (DestinationType.BUSINESSDB == destinationType) {
			orm.hint().$setConvertField(false);
		}

		if (orderBys != null) {
			DataSet ds = orm.queryDataSet(entityNumber, entityNumber, filedsStr, filters, orderBys);
			return ds;
		} else {
			DataSet ds = orm.queryDataSet(entityNumber, entityNumber, filedsStr, filters);
			return ds;
		}
	}

	public void initImportData(DestinationTransRule destinationTransRule, SyncConfigInfo scinfo, int batchSize,
			Consumer<List<RowInfo>> consumer) {
		boolean isAsync = false;
		String entityNumber = scinfo.getEntitynumber();
		DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);
		final ISimpleProperty pk = entityType.getPrimaryKey();
		// A blank timing field (the column's default ' ') means none.
		scinfo.setTimingSequenceField(StringUtils.trimToNull(scinfo.getTimingSequenceField()));

		if (-5 == pk.getDbType() && scinfo.getTimingSequenceField() == null) {
			// bigint 主键且无时序字段，以主键作为时序字段
			scinfo.setTimingSequenceField(pk.getName());
		}

		String timingSequenceField = scinfo.getTimingSequenceField();

		if (timingSequenceField != null && timingSequenceField.length() > 0) {
			// 按进度初始化
			String entityKey = DtsUtils.getEntitySplitKey(entityNumber,
					destinationTransRule.getType().getName(), destinationTransRule.getRegion(),
					destinationTransRule.getMappingrule());

			// The key matches the one cleared at the end, so a rerun after an interrupted import
			// finds the position left by the last batch.
			Rateofprogress rateofprogress = RateofprogressFactory.get(entityKey);
			RateofprogressInfo rateInfo = rateofprogress.getRatePosition();
			if (rateInfo != null && (rateInfo.getLowObject() != null || rateInfo.getHighObject() != null)) {

				final Object curTimingSequenceValue;
				// accept calls end(high) only after a batch is delivered. A stored high value
				// therefore marks a finished batch. A low value alone marks a batch that began but
				// failed, and its recorded ids are deleted before it is read again.
				if (rateInfo.getHighObject() != null) {
					// 有高位值，从高位值处继续
					curTimingSequenceValue = rateInfo.getHighObject();
				} else
				{
					// 只有低位值，则删除该批次记录的数据
					curTimingSequenceValue = rateInfo.getLowObject();
					List<Object> idsNeedRemove = rateInfo.getIds();
					Retry.get().delete(destinationTransRule, entityNumber, idsNeedRemove, batchSize);
				}

				QFilter eqfilter = new QFilter(timingSequenceField, "=", curTimingSequenceValue);
				// 等于游标的数据需要根据主键删除，以防止重复导入
				final List<Object> idsNeedRemove = new ArrayList<>();

				// Only the key column is queried. Rows sharing the resume value may already be at
				// the destination, so they are deleted by key and then re-read by the >= filter
				// below.
				try (DataSet ds = getSource(destinationTransRule.getType(), entityNumber, pk.getName(),
						new QFilter[] { eqfilter }, null)) {
					while (ds.hasNext()) {
						Row r = ds.next();
						idsNeedRemove.add(r.get(pk.getName()));
					}
				}

				if (idsNeedRemove.size() > 0) {
					Retry.get().delete(destinationTransRule, entityNumber, idsNeedRemove, batchSize);
				}

				// For example, with a saved high of 100, destination rows whose field equals 100
				// are deleted, then source rows with field >= 100 are imported in ascending order.
				QFilter filter = new QFilter(timingSequenceField, ">=", curTimingSequenceValue);
				importData(destinationTransRule, scinfo, batchSize, consumer, new QFilter[] { filter },
						timingSequenceField + " asc ", isAsync);
			}else{
				// With no saved position every row is read, ordered by the timing field, so each
				// batch's low and high values rise from batch to batch.
				importData(destinationTransRule, scinfo, batchSize, consumer, new QFilter[0],
						timingSequenceField + " asc ", isAsync);
			}
		} else {
			// 按主键初始化
			importData(destinationTransRule, scinfo, batchSize, consumer, new QFilter[0], null, isAsync);
		}
		// This point is reached only when importData returns normally. If it throws, the saved
		// position stays in place for the next run.
		String entityKey = DtsUtils.getEntitySplitKey(entityNumber, destinationTransRule.getType().getName(),
				destinationTransRule.getRegion(), destinationTransRule.getMappingrule());
		// 清理进度缓存
		RateofprogressFactory.get(entityKey).clear();
		if (isAsync) {
			BatchLatchFactory.get(entityKey).endProduce();
		}
	}

	/**
	 * Reads with the caller's filters, unordered and synchronously.
	 */
	public void importData(DestinationTransRule destination, SyncConfigInfo scinfo, int batchSize,
			Consumer<List<RowInfo>> consumer, QFilter[] filters) {
		importData(destination, scinfo, batchSize, consumer, filters, null, false);
	}

	private void importData(DestinationTransRule destination, SyncConfigInfo scinfo, int batchSize,
			Consumer<List<RowInfo>> consumer, QFilter[] filters, String orderBys, boolean isAsync) {
		String entityNumber = scinfo.getEntitynumber();
		String destinationType = destination.getType().getName();

		final String entityKey = DtsUtils.getEntitySplitKey(entityNumber, destinationType, destination.getRegion(),
				destination.getMappingrule());

		DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);

		String tableName = entityType.getAlias().toLowerCase();
		final Map<String, String> fieldsMap = new HashMap<>();
		Map<String, String> mulitfieldsMap = new HashMap<>();

		final AtomicBoolean hasMultiFiled = new AtomicBoolean(false);
		// 配置的要同步的实体属性名
		final Set<String> fileds = new HashSet<>();
		String entityFieldsStr = scinfo.getEntityfields();

		final DestinationRuleConfig entityRuleConfig = DestinationRuleConfig.get(entityNumber, destination);

		// Clears the thread's interrupt flag, logs the failing ids and reports the error. When the
		// data came from an async retry send, the ids are marked failed in the retry table.
		// Otherwise, unless the source is a background task, the ids are queued for retry.
		final Consumer<ApplyException> logOp = ex -> {
			Thread.interrupted();
			List<Object> ids = ex.getErrorIds();

			String msg = ex.getMsg() + ",failureIds:" + ids;
			Oplog.get().error(destinationType + "-" + destination.getRegion(), "initImport", entityNumber, ids.size(),
					msg);

			DtsStatusReporterFactory.get().confInitCountReportError(ex, entityRuleConfig, ids.size(), "initImport");

			// 如果是异步重试发送。出错后更新重试表。
			if (DtsRetryContext.isSource(RetrySourceType.ASYNCSENDED)) {
				Retry.get().failedForRetryIds(destination, entityNumber, ids);
			} else if (!DtsRetryContext.isSource(RetrySourceType.BACKGROUNDTASK)) {
				Retry.get().send(destination, entityNumber, ids);
			}
		};

		// fileds stays empty when all fields are selected or none are configured, and then every
		// multilingual property is included below.
		if (entityFieldsStr != null && !scinfo.isAllFields()) {
			for (String f : entityFieldsStr.split(",")) {
				if (!StringUtils.isEmpty(f))
					fileds.add(f);
			}
		}
		final List<Object> other = new ArrayList<>();
		// Non-collection properties are split by a class-name check. Multilingual text properties
		// go to the multilingual map only if selected, and all others go into fieldsMap as name to
		// alias. Collection properties are kept in other for the entry step. If the class cannot
		// be loaded, a KDException is thrown.
		entityType.getProperties().forEach(v -> {
			if (!(v instanceof DynamicCollectionProperty)) {
				String k = v.getName();
				try {
					if (Class.forName("kd.bos.entity.property.MuliLangTextProp").isAssignableFrom(v.getClass())) {
						// 如果配置了同步的字段，则同步指定字段，否则同步所有字段。
						if (fileds.isEmpty() || fileds.contains(k)) {
							hasMultiFiled.set(true);
							mulitfieldsMap.put(k, v.getAlias().toLowerCase());
						}
					} else {
						fieldsMap.put(k, v.getAlias());
					}
				} catch (Exception ex) {
					throw new KDException(ex, DtsErrorCode.dtserror, "MuliLangTextProp not found");
				}
			} else {
				other.add(v);
			}
		});

		// initImport 时 要查询主键，id默认拿主键，所以不需要配置主键属性了，放到fileds中
		ISimpleProperty pk = entityType.getPrimaryKey();
		// The key is added after the loop, so it is mapped even when the properties did not supply
		// it.
		fieldsMap.put(pk.getName(), pk.getAlias());

		int total = 0;

		boolean isBdSync = destination.getType() == DestinationType.BUSINESSDB;

		Supplier<DataSet> valueSupplier = () -> getSource(scinfo, pk, filters, orderBys);
		final String timingSequenceField = scinfo.getTimingSequenceField();

		List<AbstractRowGenerator> rowGenerators = new ArrayList<>();
		// rowGen is the main-table generator, and it also tracks the batch count, keys and timing
		// range that accept reads.
		final QueryGenRow rowGen = new QueryGenRow(entityNumber, tableName, pk.getName(), fieldsMap,
				timingSequenceField);
		rowGenerators.add(rowGen);
		if (hasMultiFiled.get()) {
			rowGenerators.add(new QueryGenRowMulitWithSqlQuery(tableName, entityType, mulitfieldsMap, pk));
		}
		// Only entry properties whose item type has a non-empty table alias add generators.
		other.forEach(v -> {
			try {
				if (Class.forName("kd.bos.entity.property.EntryProp").isAssignableFrom(v.getClass())) {
					// 获取分录表别名
					String alias = ((DynamicCollectionProperty) v).getItemType().getAlias();
					if (alias != null && alias.length() > 0) {
						rowGenerators
								.addAll(QueryGenRowEntry.createRowGenerators((DynamicCollectionProperty) v, pk));
					}
				}
			} catch (Exception ex) {
				throw new KDException(ex, DtsErrorCode.dtserror, "EntryProp not found");
			}
		});

		// For a business-database destination, the generators built above are discarded and
		// replaced by one per entity table and one per relation table.
		if (isBdSync) {
			// 业务库同步：按实体表及关联表重新生成行
			rowGenerators.clear();
			for (TableInfo tableInfo : DataSyncConfigCache.get().getEntityTableInfos(entityNumber)) {
				rowGenerators.add(
						new QueryGenRowRelationTable(tableInfo.getTableName(), entityType, pk, tableInfo.getRelationField()));
			}
			for (TableInfo tableInfo : DataSyncConfigCache.get().getRelationTableInfos(entityNumber)) {
				rowGenerators.add(
						new QueryGenRowRelationTable(tableInfo.getTableName(), entityType, pk, tableInfo.getRelationField()));
			}
			// With no configured fields, the configured set becomes the key plus the ordering
			// columns. For example, orderBys "fseq asc " yields fseq.
			if (scinfo.getEntityfields() == null || scinfo.getEntityfields().trim().length() == 0) {
				Set<String> entityFields = new HashSet<>(1);
				entityFields.add(pk.getName());
				if (orderBys != null) {
					String[] appendFields = orderBys.split(",");
					for (String appendField : appendFields) {
						entityFields.add(appendField.split(" ")[0].trim());
					}
				}
				scinfo.setConfiggedEntityfields(String.join(",", entityFields));
			}
		}
		String[] fieldNames;
		// Every row goes to every generator with the same column names. With batchSize 500 and
		// 1200 rows, flushes happen at 500 and 1000, and the remaining 200 are flushed after the
		// loop. Logged counts are cumulative totals.
		try (DataSet ds = valueSupplier.get()) {
			RowMeta rowMeta = ds.getRowMeta();
			fieldNames = rowMeta.getFieldNames();
			int i = 0;
			while (ds.hasNext()) {
				Row r = ds.next();
				rowGenerators.forEach(generator -> generator.gen(r, fieldNames));
				total++;
				// If batchSize is zero or negative, this test passes after every row, so each row
				// is flushed on its own.
				if (++i >= batchSize) {
					accept(entityKey, consumer, rowGenerators, rowGen, logOp, isAsync, destination);
					// accept clears generators only on the synchronous path. If an ApplyException
					// stops its loop partway, later generators remain uncleared, so clearing here
					// keeps the next batch from carrying old rows.
					rowGenerators.forEach(generator -> generator.clear());
					i = 0;
					String filterdesc = ";filter=" + getFiltersDesc(filters);
					Oplog.get().recordInitImport(destinationType + "-" + destination.getRegion(),
							OperationType.INSERT.getName(), entityNumber, total,
							(isAsync ? Status.have_sync_send_initdata : Status.have_sync_initdata) + filterdesc);
					DtsStatusReporterFactory.get().confInitCountReport(entityRuleConfig,
							OperationType.INSERT.getName(),
							isAsync ? DtsStatusType.CONFIG_DOINIT_COUNT_SYNCSEND : DtsStatusType.CONFIG_DOINIT_COUNT,
							total, filterdesc);
				}
			}
			if (i > 0) {
				accept(entityKey, consumer, rowGenerators, rowGen, logOp, isAsync, destination);
				rowGenerators.forEach(generator -> generator.clear());
				String filterdesc = ";filter=" + getFiltersDesc(filters);
				Oplog.get().recordInitImport(destinationType + "-" + destination.getRegion(),
						OperationType.INSERT.getName(), entityNumber, total,
						(isAsync ? Status.have_sync_send_initdata : Status.have_sync_initdata) + filterdesc);
				DtsStatusReporterFactory.get().confInitCountReport(entityRuleConfig, OperationType.INSERT.getName(),
						isAsync ? DtsStatusType.CONFIG_DOINIT_COUNT_SYNCSEND : DtsStatusType.CONFIG_DOINIT_COUNT,
						total, filterdesc);
			}
		}
	}

	/**
	 * With a timing field, begin(low, keys) is stored before delivery and end(high) after it. An
	 * ApplyException skips end, so the stored low value and keys remain for initImportData to
	 * delete and resume.
	 */
	private void accept(String entityKey, Consumer<List<RowInfo>> consumer,
			List<AbstractRowGenerator> rowGenerators, QueryGenRow rowGen,
			Consumer<ApplyException> logOp, boolean isAsync, DestinationTransRule destination) {
		// The count is taken before delivery because clearing empties the generator's pending
		// rows.
		int batchCount = rowGen.getCount();
		if (rowGen.hasTimingSequenceField()) {
			//查询表包含时序字段
			List<Object> pkList = new ArrayList<>();
			// The keys are copied because rowGen.clear() inside the delivery loop empties its own
			// list while the progress record is still open.
			pkList.addAll(rowGen.getPKList());
			final Object low = rowGen.getBatchLowTimeSeqValue();
			final Object high = rowGen.getBatchHighTimeSeqValue();
			Rateofprogress rateofprogress = RateofprogressFactory.get(entityKey);
			try {
				rateofprogress.begin(low, pkList);
				if (isAsync) {
					send(rowGenerators, destination, entityKey, batchCount);
				} else {
					rowGenerators.forEach(v -> {
						v.consumDatas(consumer);
						v.clear();
					});
				}
				rateofprogress.end(high);
			} catch (ApplyException e) {
				logOp.accept(e);
			}
		} else {
			if (isAsync) {
				send(rowGenerators, destination, entityKey, batchCount);
			} else {
				try {
					rowGenerators.forEach(v -> {
						v.consumDatas(consumer);
						v.clear();
					});
				} catch (ApplyException e) {
					logOp.accept(e);
				}
			}

		}

	}


	/**
	 * The batch id is 25 characters cut from a random UUID. Its row count is registered with the
	 * latch for entityKey, and initImportData later ends that latch with endProduce.
	 */
	private void send(List<AbstractRowGenerator> rowGenerators, DestinationTransRule destination, String entityKey, int batchCount) {
		String batchId = UUID.randomUUID().toString().substring(1, 26);
		AsyncInitializeImport.get().send(batchId, rowGenerators, destination, entityKey, batchCount);
		BatchLatchFactory.get(entityKey).countProduce(batchId, batchCount);
	}

	/**
	 * Each filter is followed by a comma, the last one too. Text longer than MAX_LOG_LENGTH is cut
	 * to that length before the closing bracket, so the result is at most 257 characters. An empty
	 * array gives "[]".
	 */
	private String getFiltersDesc(QFilter[] filters) {
		StringBuilder sb = new StringBuilder("[");
		for (QFilter filter : filters) {
			sb.append(filter.toString()).append(",");
			if (sb.length() > MAX_LOG_LENGTH) {
				sb.setLength(MAX_LOG_LENGTH);
				break;
			}
		}
		sb.append("]");
		return sb.toString();
	}

	private static final int MAX_LOG_LENGTH = 256;

}
