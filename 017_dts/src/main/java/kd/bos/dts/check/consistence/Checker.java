/*
 * Compares an entity's source records with their copy at a sync destination, using the
 * ConsistenceChecker chosen for the rule. check first compares counts, then walks the source
 * primary keys in batches of 1000, asks the destination which keys it lacks, and stops at the
 * first discrepancy. checkAndRepair walks all keys the same way and hands missing ones to Retry.
 * Afterwards it asks the destination for records whose keys are absent from the source. Both
 * return a map whose status is "1" for consistent or repaired and "-1" with the exception message
 * on failure, and check uses "0" for a mismatch.
 */
package kd.bos.dts.check.consistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.retry.Retry;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class Checker {

	private static final String STATUS = "status";

	/**
	 * to check diff records-diff by diff id value
	 */
	public static Map<String, String> check(DestinationRuleConfig ruleConfig) {

		Map<String, String> retMap = new HashMap<>(2);
		DestinationTransRule transRule;
		String entityNumber = ruleConfig.getEntityNumber();
		transRule = ruleConfig.getRule();
		try {

			final ORM orm = ORM.create();
			ExceptionLogger.log(Checker.class, "checker begion..");
			long sourceCount = orm.count(entityNumber, entityNumber, null);
			ExceptionLogger.log(Checker.class, "checker get sourceCount:%s", sourceCount);
			ConsistenceChecker cc = ConsistenceCheckerFactory.getChecker(transRule);
			long diffCount = cc.getDiffCount(sourceCount, entityNumber);
			ExceptionLogger.log(Checker.class, "checker get diffCount:%s", diffCount);

			// The message treats diffCount as the source count minus the target count: 100 source
			// records with a diff of 3 show a target count of 97.
			if (diffCount != 0) {
				retMap.put(STATUS, "0");
				retMap.put("msg",
						BosRes.get("bos-dts", "Checker_0", "数据不一致,源数据数量:{0},目标数据数量:{1},是否修复?",
								new Object[] { sourceCount, sourceCount - diffCount }));
				return retMap;
			}
			final String pkName = DtsUtils.getEntityPKName(entityNumber);
			Set<Object> ids = new HashSet<Object>();

			// The class of the first row's key is passed to every batch lookup, so all keys are
			// handled as that one type.
			Class<?> idType = null;
			try (DataSet ds = orm.queryDataSet(entityNumber, entityNumber, pkName, null, null);) {
				while (ds.hasNext()) {
					Row r = ds.next();
					if (idType == null) {

						Object o = r.get(pkName);
						idType = o.getClass();
						ids.add(o);
					} else {

						ids.add(r.get(pkName));
					}

					// A batch is checked as soon as it reaches 1000 keys and then cleared; with
					// 2500 keys that makes two batches here and leaves 500 for the check after the
					// loop.
					if (ids.size() == 1000) {

						// The returned set holds the batch keys that the destination lacks; any
						// non-empty result ends the check with status "0".
						Set<Object> compare = cc.checkPksExists(entityNumber, ids, idType);
						if (!compare.isEmpty()) {
							retMap.put(STATUS, "0");
							// 需要有提示信息，在前端提示
							retMap.put("msg", BosRes.get("bos-dts", "Checker_1", "数据不一致,这些记录在目标地址不存在，是否修复:")
									+ compare);
							return retMap;
						}
						ids.clear();
					}
				}
			}
			if (ids.size() > 0) {

				Set<Object> compare = cc.checkPksExists(entityNumber, ids, idType);
				if (!compare.isEmpty()) {
					retMap.put(STATUS, "0");
					// 需要有提示信息，在前端提示
					retMap.put("msg", BosRes.get("bos-dts", "Checker_1", "数据不一致,这些记录在目标地址不存在，是否修复:")
							+ compare);
					return retMap;
				}
			}

			retMap.put(STATUS, "1");
			retMap.put("msg", BosRes.get("bos-dts", "Checker_2", "源数据与目标数据一致,数量: ") + sourceCount);
			return retMap;
		} catch (Exception e) {

			// Any failure, including a failed count or destination lookup, gives status "-1" with
			// the exception's message.
			retMap.put(STATUS, "-1");
			retMap.put("msg", e.getMessage());
			return retMap;
		}
	}

	public static String parseIdStringInES(String string) {

		return string;
	}

	/**
	 * to check and mark diff records
	 */
	public static Map<String, Object> checkAndRepair(DestinationRuleConfig ruleConfig) {

		String entityNumber = ruleConfig.getEntityNumber();
		DestinationTransRule transRule = ruleConfig.getRule();

		final int batchSize = 1000;
		Map<String, Object> returnMap = new HashMap<>();
		final ORM orm = ORM.create();
		final String pkName = DtsUtils.getEntityPKName(entityNumber);
		final ConsistenceChecker cc = ConsistenceCheckerFactory.getChecker(transRule);
		Set<Object> ids = new HashSet<Object>();
		List<Object> retryIds = new ArrayList<>();
		List<Object> repairedIds = new ArrayList<>();
		// 用于校正目标地址中的多余数据
		Set<Object> allSourceIds = new HashSet<>();
		// Every source key is also kept for the later search for destination-only records: long
		// keys go into a 64-bit Roaring bitmap, and all other keys go into allSourceIds.
		Roaring64NavigableMap roarAllSourceIds = new Roaring64NavigableMap();
		boolean isLong = true;
		Class<?> idType = null;
		try (final TXHandle h = TX.required();
				DataSet ds = orm.queryDataSet(entityNumber, entityNumber, pkName, new QFilter[] {}, "id");) {
			while (ds.hasNext()) {

				Row r = ds.next();
				Object o = r.get(pkName);
				if (idType == null) {
					idType = o.getClass();
					ids.add(o);
					// The first row's key class decides isLong, and later rows are cast to long on
					// that basis.
					isLong = idType.isAssignableFrom(Long.class);
				} else {

					ids.add(o);
				}
				// 根据id类型进行处理，如果是id是long型，则用RoaringBitmap处理，否则，用java自带的Collection处理
				if (isLong) {
					roarAllSourceIds.add((long) o);
				} else {
					allSourceIds.add(o);
				}
				// Missing keys build up in retryIds and are passed to Retry only once there are
				// more than 1000, so smaller sets are retried together after the loop.
				if (ids.size() >= batchSize) {

					try (TraceSpan span = Tracer.create("checkPksExists.queryBatch", "queryPage");) {

						retryIds.addAll(cc.checkPksExists(entityNumber, ids, idType));
						ids.clear();
						if (retryIds.size() > batchSize) {

							Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);
							repairedIds.addAll(retryIds);
							retryIds.clear();
						}
					}

				}
			}
			// This checks the last partial batch, which holds fewer than 1000 keys.
			if (ids.size() > 0) {

				retryIds.addAll(cc.checkPksExists(entityNumber, ids, idType));
			}

			if (retryIds.size() > 0) {

				Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);
				repairedIds.addAll(retryIds);
				retryIds.clear();
			}
		} catch (Exception e) {
			// A failure during the scan returns before extra destination records are looked for;
			// keys already passed to Retry are not undone.
			returnMap.put(STATUS, "-1");
			returnMap.put("msg", e.getMessage());
			return returnMap;
		}
		// 此时还应该校正目标地址中的多余数据
		if (idType != null) {
			if (isLong) {
				// Unless the checker overrides the bitmap method, its default returns an empty
				// set, so no extra records are found for long keys.
				retryIds.addAll(cc.checkPksNotInWithBitmap(entityNumber, roarAllSourceIds));
			} else {
				retryIds.addAll(cc.checkPksNotIn(entityNumber, allSourceIds, idType));
			}
		}
		// These extra keys are retried but not added to repairedIds, so the count reported below
		// covers only the records that were missing at the destination.
		Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);
		returnMap.put(STATUS, "1");
		int rsize = repairedIds.size();
		returnMap.put("msg", rsize > 0 ? " have repaired " + rsize : "not need to repair");
		// Up to 50 repaired keys are returned as a list; above that only a count string is
		// returned, so 120 repaired keys give " count is120".
		returnMap.put("repairIds", rsize > 50 ? " count is" + rsize : repairedIds);
		return returnMap;
	}

}
