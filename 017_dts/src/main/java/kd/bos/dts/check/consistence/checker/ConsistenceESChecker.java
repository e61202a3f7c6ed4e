/*
 * Compares an entity's primary keys in a source with the documents indexed for it in one region's
 * Elasticsearch data index. setRegion must be called first, because both the index name and the
 * ESAccess client come from the region. getDiffCount subtracts the indexed count from a source
 * count, and checkPksExists finds given keys that are missing from the index. Both checkPksNotIn
 * variants delegate to _checkPksNotIn, which pages through the entity's indexed keys and collects
 * those absent from a source set or bitmap. Indexed pkid strings become Long when idType accepts
 * Long, and otherwise go through Checker.parseIdStringInES.
 */
package kd.bos.dts.check.consistence.checker;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.check.consistence.ConsistenceChecker;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.fulltext.common.util.CommonUtil;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class ConsistenceESChecker implements ConsistenceChecker {

	private String region;

	@Override
	public void setRegion(String region) {
		this.region = region;
	}

	@Override
	public long getDiffCount(long sourceCount, String entityNumber) {
		// A positive result means the index holds fewer documents for the entity than the source;
		// for example, source 120 and index 100 give 20.
		return sourceCount - ESAccess.get(this.region).queryCount(getIndexName(), getIndexType(),
				"entityname='" + entityNumber + "'");
	}

	private String getIndexName() {
		return CommonUtil.getIndexNamePrefix(this.region) + "_data";
	}

	private String getIndexType() {
		return "t_data";
	}

	@Override
	public Set<Object> checkPksExists(String entityNumber, Set<Object> pks, Class<?> idType) {
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		boolQueryBuilder.must(QueryBuilders.termQuery("entityname", entityNumber));
		boolQueryBuilder.must(QueryBuilders.termsQuery("pkid.keyword", pks));
		// The page size equals pks.size(), so every requested key can come back in one query.
		List<Map<String, String>> esPksMap = ESAccess.get(this.region).query(getIndexName(), getIndexType(),
				new String[] { "pkid" }, boolQueryBuilder, 0, pks.size());
		Set<Object> esids = new HashSet<Object>();
		// This is true for Long and also for its supertypes such as Object or Number, so those id
		// types are parsed as Long too.
		boolean isLong = idType.isAssignableFrom(Long.class);
		esPksMap.forEach(v -> {
			String value = v.get("pkid");
			if (isLong) {
				esids.add(Long.parseLong(value));
			} else {
				esids.add(Checker.parseIdStringInES(value));
			}
		});

		// A key counts as found only when the parsed index value equals the element in pks, so pks
		// must hold values of the type produced above.
		Set<Object> compare = new HashSet<Object>();
		pks.forEach(v -> {
			if (!esids.contains(v)) {
				compare.add(v);
			}
		});
		return compare;
	}

	@Override
	public Set<Object> checkPksNotIn(String entityNumber, Set<Object> allSourcepks, Class<?> idType) {
		return this._checkPksNotIn(entityNumber, allSourcepks, null, idType);
	}

	@Override
	public Set<Object> checkPksNotInWithBitmap(String entityNumber, Roaring64NavigableMap roarAllSourceIds) {
		// The bitmap holds long ids, so passing Long.class forces numeric parsing and lets the
		// consumer cast pkid to long.
		return this._checkPksNotIn(entityNumber, null, roarAllSourceIds, Long.class);
	}

	private Set<Object> _checkPksNotIn(String entityNumber, Set<Object> allSourcepks,
			Roaring64NavigableMap roarAllSourceIds, Class<?> idType) {
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		boolQueryBuilder.must(QueryBuilders.termQuery("entityname", entityNumber));
		// 分批读取ES数据
		int batchSize = 1000;
		Set<Object> notExistInSource = new HashSet<Object>();
		boolean isLong = idType.isAssignableFrom(Long.class);
		boolean isSearchAfter = DtsUtils.isSearchAfter();
		Object lastSearchAfter = null;
		Consumer<List<Map<String, String>>> consumer = hits -> {
			if (hits.isEmpty()) {
				return;
			}

			hits.forEach(v -> {
				Object pkid = null;
				if (isLong) {
					pkid = Long.parseLong(v.get("pkid"));
				} else {
					pkid = Checker.parseIdStringInES(v.get("pkid"));
				}
				// Only one of allSourcepks and roarAllSourceIds is non-null, depending on which
				// public method was called.
				if (((allSourcepks != null) && (!allSourcepks.contains(pkid)))
						|| (roarAllSourceIds != null && !roarAllSourceIds.contains((long) pkid))) {
					notExistInSource.add(pkid);
					if (notExistInSource.size() > batchSize * batchSize / 10) {
						notExistInSource.clear();
					}
				}
			});
		};

		if (isSearchAfter) {
			// 最多读取100000条
			int i = 0;
			// At 1000 hits per page, the loop stops after at most 100 pages, which is 100000
			// documents.
			while (i * batchSize < 100000) {
				try {
					List<Map<String, String>> page = null;
					page = ESAccess.get(this.region).querySearchAfter(getIndexName(), getIndexType(),
							new String[] { "pkid" }, boolQueryBuilder, lastSearchAfter, batchSize);
					if (!page.isEmpty()) {
						// The _id of the last hit is the cursor for the next page; an empty page
						// means every hit has been read.
						lastSearchAfter = page.get(page.size() - 1).get("_id");
					} else {
						return notExistInSource;
					}
					consumer.accept(page);
					i++;
				} catch (Exception e) {
					// On failure the error is logged and the keys collected so far are returned
					// instead of the exception.
					ExceptionLogger.error(ConsistenceESChecker.class,
							String.format("dts checkPksNotIn %s error ,batch %s, indexName=%s,suppressed:%s",
									entityNumber, i, getIndexName(), e.getSuppressed()),
							e);
					return notExistInSource;
				}
			}
		} else {
			// Scroll mode hands every page to the same consumer, and no page cap is applied here.
			ESAccess.get(this.region).querySearchScroll(getIndexName(), getIndexType(), new String[] { "pkid" },
					boolQueryBuilder, batchSize, consumer);
		}
		return notExistInSource;
	}
}
