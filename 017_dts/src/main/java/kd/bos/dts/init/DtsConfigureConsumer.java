/*
 * Applies a configuration change received as a message to its destination. The work runs under a
 * per-tenant semaphore, a transaction, and a lock keyed by entity, destination type, region and
 * mapping rule. The pending change is re-read from DtsSnapConfigDao, and the method ends early if
 * nothing changed. Otherwise the stored change picks an Initialize, which runs create and import,
 * updateEntity or deleteEntity according to the operation type. Oplog and the status reporter
 * record each stage, GidCaution brackets the work with the changed fields, and repair mode also
 * re-enables the configuration row.
 */
package kd.bos.dts.init;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.lock.Lock;
import kd.bos.dts.lock.LockFactory;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.retry.RetryStroage;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.UpgraderStatus;

/**
 * 全量数据同步
 */
public class DtsConfigureConsumer implements MessageConsumer {
	private static final String REVISE_SQL = "UPDATE T_DTS_DATASYNCCONFIG SET FENABLE = '1' WHERE FID = ?";

	@Override
	public void onMessage(Object payload, String messageId, boolean redelivered, MessageAcker acker) {
		Map<String, Object> params = (Map<String, Object>) payload;

		SyncConfigCompareInfo compare = (SyncConfigCompareInfo) params.get("dts_config_change_key");
		// Only logs; processing continues during an upgrade.
		if (UpgraderStatus.status.isUpgradering()) {
			ExceptionLogger.log(DtsConfigureConsumer.class, "dts is upgradering ,will apply configure later : " + compare);
		}
		if (compare != null) {
			try {
				// Caps concurrent configuration inits per tenant and account; the permit is
				// released in the finally below.
				DtsConfigureInitSemaphore.getDtsConfigureInitSemaphore().acquire();
				DestinationRuleConfig entityRuleConfig = compare.getDestinationEntityConfig();
				Oplog.get().recordTask(compare, Status.accept_sync_task);
				OperationType operateType = compare.getOperationStates();
				String compareOperateTypeName = operateType.getName();
				DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
						DtsStatusType.CONFIG_RECIVED);

				String lockkey = DtsUtils.getEntitySplitKey(compare.getEntitynumber(), compare.getDestinationtype(),
						compare.getRegion(), compare.getMappingrule());
				boolean isrepaire = false;
				Object repair = params.get("repair");
				// Only the String "true" turns on repair; it clears the progress record held under
				// this lock key.
				if ((repair != null) && ("true".equals(repair))) {
					isrepaire = true;
					RateofprogressFactory.get(lockkey).clear();
				}
				try (TXHandle h = TX.required("bos_dts_lock")) {
					try (Lock lock = LockFactory.create(lockkey)) {
						// If the lock is not obtained, the whole body is skipped and nothing
						// beyond acceptance is recorded.
						if (lock.lock()) {
							List<SyncConfigCompareInfo> compareList = DtsSnapConfigDao.instance.getDtsConfigChanged(compare);
							// At most one pending change may match; more raises KDException, which
							// the outer catch logs and reports.
							if (compareList.size() > 1) {
								throw new KDException(DtsErrorCode.exectueDBError,
										new Object[] { lockkey + " query over one " });
							}
							// No pending change means nothing to apply. It records a no-change
							// finish and returns, with the lock, transaction and semaphore closing
							// on the way out.
							if (compareList.size() == 0) {
								Oplog.get().recordTask(compare, Status.begin_have_finish_sync_task);
								DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
										DtsStatusType.CONFIG_NOCHANGE_FINISH);
								return;
							}

							Oplog.get().recordTask(compare, Status.begin_sync_task);
							DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
									DtsStatusType.CONFIG_BEGIN_INIT);
							GidCaution caution = GidCautionFactory.get(lockkey);
							try {
								caution.begin();

								// From here the stored change replaces the message copy, but
								// operateType still comes from the message.
								compare = compareList.get(0);

								// The rule is rebuilt from the stored change, so the factory
								// chooses the initializer by its destination type, mapping rule,
								// region and business type.
								DestinationTransRule ruleType = new DestinationTransRule();
								ruleType.setType(DestinationType.getType(compare.getDestinationtype()));
								ruleType.setMappingrule(compare.getMappingrule());
								ruleType.setRegion(compare.getRegion());
								ruleType.setBusinessType(compare.getBusinessType());
								Initialize initializer = InitializeFactory.getInitializer(ruleType);

								DtsSnapConfigDao.instance.updateStatus(compare, ConfigureItemStatus.prepare);

								// A skipped change does no destination work, but the change is
								// still saved by update below.
								if (!initializer.isSkip(compare)) {
									if (OperationType.INSERT == operateType) {
										RetryStroage.get().removeItem(compare.getFid());

										initializer.initCreateEntityMeta(compare);
										initializer.initImportEntityData(compare);
										caution.setChangeFields(compare.getEntityfields());
									} else if (OperationType.UPDATE == operateType) {
										initializer.updateEntity(compare);
										// Reported fields are the new fields plus dynamic fields
										// gathered by updateEntity, unless the new configuration
										// takes all fields. Example: "a,b" with dynamic "x" gives
										// "a,b,x".
										String field = compare.getConfiggedNewEntityFileds();
										if ((compare.getDynEntityfields() != null) && (!compare.isNewAllFields())) {
											field = field + "," + compare.getDynEntityfields();
										}
										caution.setChangeFields(field);
									} else if (OperationType.DELETE == operateType) {
										initializer.deleteEntity(compare);
										caution.setChangeFields(compare.getEntityfields());

										RetryStroage.get().removeItem(compare.getFid());
									}
									initializer.notifyEndInit(operateType, compare.getEntitynumber());
								}

								DtsSnapConfigDao.instance.update(compare);
								if (isrepaire) {
									// Runs in its own new transaction, so setting FENABLE to '1'
									// for this fid is committed apart from the lock transaction.
									try (TXHandle tx = TX.requiresNew()) {
										try (DtsThreadContext dtsContext = DtsThreadContext.create()) {
											DB.execute(DBRoute.basedata, REVISE_SQL, new Object[] { compare.getFid() });
										}
									}

									DtsConfigMonitor.get().queryAndSend();
								}
								caution.setOperationType(operateType.getName());
								String businessType = compare.getBusinessType();
								String entityNumber = compare.getEntitynumber();
								StringBuilder stringBuilder = new StringBuilder(
										"kd.bos.dts.DtsMsgConsumer#DtsConfigureConsumer");
								stringBuilder.append(":").append(",businessType#").append(businessType);
								stringBuilder.append(",entityNumber#").append(entityNumber);
								stringBuilder.append(",operateType#").append(operateType.getName());
								DtsUtils.logInfo(stringBuilder.toString());
							} catch (Exception e) {
								// Any failure marks the item prepareError and rethrows it to the
								// outer catch; caution.end runs either way.
								DtsSnapConfigDao.instance.updateStatus(compare, ConfigureItemStatus.prepareError);
								throw e;
							} finally {
								caution.end();
							}

							if (isrepaire) {
								caution.clearAll();
							}

							// Deletes report their own finish status and return before the general
							// end_sync_task record.
							if (OperationType.DELETE == operateType) {
								Oplog.get().recordTask(compare, Status.end_delete_sync_task);
								DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
										DtsStatusType.CONFIG_FINISH_DELETE_INIT);
								return;
							}
							Oplog.get().recordTask(compare, Status.end_sync_task);
							DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
									DtsStatusType.CONFIG_FINISH_INIT);
						}
					}

				} catch (Exception e) {
					// Failures are recorded in Oplog and reported rather than rethrown, so
					// onMessage returns normally.
					Oplog.get().error(compare, ExceptionLogger.getStack(e));
					DtsStatusReporterFactory.get().confInitReportError(e, entityRuleConfig);
				}

			} catch (InterruptedException e) {
				// Reached when waiting for the semaphore is interrupted; it is logged only.
				ExceptionLogger.log(DtsConfigureConsumer.class, "DtsConfigureConsumer onMessage error: " + e.getMessage(),
						e);
			} finally {
				DtsConfigureInitSemaphore.getDtsConfigureInitSemaphore().release();
			}
		}
	}
}
