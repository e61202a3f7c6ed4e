/*
 * Processes one async initial-import message built by AsyncInitializeImport.send, using the
 * BatchLatch for the entity key to coordinate with the producer. It first waits for the producer
 * to register the batch id, drops batches already consumed, and either retries through Retry when
 * the batch carries a pre-consume mark, or sets that mark and applies the row generators. On
 * success callend counts the batch, acks it, clears latch state and records progress, with extra
 * finish records when the latch reports completion. On failure the message is denied, and an error
 * is logged and reported.
 */
package kd.bos.dts.init.async;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.AbstractRowGenerator;
import kd.bos.dts.init.QueryGenRow;
import kd.bos.dts.latch.BatchLatch;
import kd.bos.dts.latch.BatchLatchFactory;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.retry.Retry;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

public class AsyncInitializeImportConsumer implements MessageConsumer {

	@Override
	public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
		// The message must be the map produced by AsyncInitializeImport.send; no other shape is
		// handled.
		Map<String, Object> map = (Map<String, Object>) message;

		String batchid = (String) map.get(AsyncInitializeImport.BATCHID);
		List<AbstractRowGenerator> rowGenerators = (List<AbstractRowGenerator>) map.get(AsyncInitializeImport.ROWGENERATORS);
		// Needs at least one non-null generator for a real entity number; otherwise null goes to
		// DestinationRuleConfig.get.
		String entityNumber = getEntityNumber(rowGenerators);

		DestinationTransRule desttype = (DestinationTransRule) map.get(AsyncInitializeImport.DESTINATIONTYPE);
		DestinationRuleConfig entityRuleConfig = DestinationRuleConfig.get(entityNumber, desttype);
		String entityKey = (String) map.get(AsyncInitializeImport.ENTITYKEY);
		int batchCount = (Integer) map.get(AsyncInitializeImport.BATCHCOUNT);
		BatchLatch latch = BatchLatchFactory.get(entityKey);
		if (!latch.existsPorduceBatchId(batchid)) {

			// Polls every 100 ms (100,000,000 ns). tryCount starts at 1 and is raised after each
			// park, so the loop gives up once it passes 200, that is, after 200 parks or about 20
			// seconds. A batch found after 199 parks leaves tryCount at 200 and goes on normally.
			int tryCount = 1;
			while (true) {
				if (latch.existsPorduceBatchId(batchid)) {
					break;
				}
				LockSupport.parkNanos(100000000L);
				if (++tryCount > 200) {
					break;
				}
			}
			// Timing out returns without ack or deny and without any log entry.
			if (tryCount > 200) {
				// 直接取消
				return;
			}
		}

		// A batch whose consume mark is already set returns without reaching callend, so it is
		// neither acked nor counted again.
		if (latch.existsConsumeBatchId(batchid)) {
			return;
		} else {
			try {
				// For a batch with a pre-consume mark, the generators are not applied again. The
				// first QueryGenRow supplies the entity number and primary keys for Retry; if
				// there is none, nothing is sent.
				if (latch.existsPreConsumeBatchId(batchid)) {
					QueryGenRow rowGen = null;
					for (AbstractRowGenerator generator : rowGenerators) {
						if (generator instanceof QueryGenRow) {
							rowGen = (QueryGenRow) generator;
							break;
						}
					}
					if (rowGen != null) {
						Retry.get().retry(desttype, rowGen.getEntityNumber(), rowGen.getPKList());
					}
				} else {
					// The pre-consume mark is set before apply, so a later delivery of the same
					// batch id takes the Retry branch above.
					latch.preCountConsume(batchid, batchCount);
					AsyncInitializeImport.get().apply(rowGenerators, desttype, entityKey,batchCount);
				}
			} catch (Exception e) {
				acker.deny(messageId);
				Oplog.get().error(desttype.getType().getName() + "-" + desttype.getRegion(), "async init import", entityKey, batchCount,
						ExceptionLogger.getStack(e));
				DtsStatusReporterFactory.get().confInitCountReportError(e, entityRuleConfig, batchCount, "async init import");
				return;
			}
		}
		callend(acker, messageId, latch, batchid, batchCount, entityKey, desttype, entityRuleConfig);
	}

	/**
	 * Takes the entity number from the first non-null generator, which must be a QueryGenRow or
	 * the cast throws. It returns null for an empty list or one holding only nulls.
	 */
	private String getEntityNumber(List<AbstractRowGenerator> rowGenerators) {
		for (AbstractRowGenerator row : rowGenerators) {
			if (row != null) {
				return ((QueryGenRow) row).getEntityNumber();
			}
		}
		return null;
	}

	/**
	 * The ack follows countConsume. isFinish is read before the whole latch is cleared, so the
	 * finish records below still fire. total is narrowed to int for Oplog.
	 */
	private void callend(MessageAcker acker, String messageId, BatchLatch latch, String batchid, int batchCount, String entityKey,
			DestinationTransRule desttype, DestinationRuleConfig entityRuleConfig) {
		long total = latch.countConsume(batchid, batchCount);
		acker.ack(messageId);
		latch.clear(batchid);
		boolean isFinish = latch.isFinish();
		if (isFinish) {
			latch.clear();
		}
		String opname = OperationType.INSERT.getName();
		Oplog.get().recordInitImport(desttype.getType().getName() + "-" + desttype.getRegion(), opname, entityKey, (int) total,
				Status.have_write_initdata + ";by asycn importer");
		DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, opname, DtsStatusType.CONFIG_DOINIT_COUNT_ASYNC);
		if (isFinish) {
			Oplog.get().recordInitImport(desttype.getType().getName() + "-" + desttype.getRegion(), opname, entityKey, (int) total,
					Status.end_write_task + ";by asycn importer");
			DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, opname, DtsStatusType.CONFIG_FINISH_INIT_ASYNC);
		}
	}

}
