/*
 * Sends one batch of initial-import rows through the message queue and, on the receiving side,
 * writes those rows to their destination. send packs the batch id, row generators, destination
 * rule, entity key and batch count into a map under the key constants below and posts it to the
 * async initialize import queue of the "dts" service. The consumer reads the map back with the
 * same keys and then calls apply, which passes every generator's rows to the initializer picked
 * for the destination rule.
 */
package kd.bos.dts.init.async;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.RowInfo;
import kd.bos.dts.init.AbstractInitialize;
import kd.bos.dts.init.AbstractRowGenerator;
import kd.bos.dts.init.InitializeFactory;
import kd.bos.orm.datasync.DestinationTransRule;

public class AsyncInitializeImport {

	public final static String ROWGENERATORS = "rowGenerators";
	public final static String BATCHID = "batchId";
	/**
	 * Stores the DestinationTransRule, even though the key text is "consumers"; the consumer casts
	 * this entry back to DestinationTransRule.
	 */
	public final static String DESTINATIONTYPE = "consumers";
	public final static String ENTITYKEY = "entityKey";
	public final static String BATCHCOUNT = "batchCount";

	/**
	 * Holder idiom: this class is initialised on the first get(), so the single instance is built
	 * lazily, and JVM class-init rules make that thread-safe.
	 */
	private static class Handler {

		private static final AsyncInitializeImport instance = new AsyncInitializeImport();
	}

	public static AsyncInitializeImport get() {
		return Handler.instance;
	}

	public void send(String batchId, List<AbstractRowGenerator> rowGenerators, DestinationTransRule destination, String entityKey, int batchCount) {
		Map<String, Object> params = new HashMap<>();
		params.put(BATCHID, batchId);
		params.put(ROWGENERATORS, rowGenerators);
		params.put(DESTINATIONTYPE, destination);
		params.put(ENTITYKEY, entityKey);
		params.put(BATCHCOUNT, batchCount);
		DtsMsgSender.send("dts", "kd.bos.service.dts.async_initialize_import_queue", params);
	}

	public void apply(List<AbstractRowGenerator> rowGenerators, DestinationTransRule ruleType, String entityKey, int batchCount) {
		AbstractInitialize initializer = (AbstractInitialize) InitializeFactory.getInitializer(ruleType);
		// The intersection cast makes the lambda Serializable as well as a Consumer; every batch
		// the generators emit goes straight to the initializer's doTransmitData.
		Consumer<List<RowInfo>> consumer = (Consumer<List<RowInfo>> & Serializable) data -> {
			initializer.doTransmitData(data);
		};
		// Generators run one after another; each is cleared only after its consumDatas returns,
		// and an exception stops the loop with later generators unprocessed.
		rowGenerators.forEach(generator -> {
			generator.consumDatas(consumer);
			generator.clear();
		});
	}

}
