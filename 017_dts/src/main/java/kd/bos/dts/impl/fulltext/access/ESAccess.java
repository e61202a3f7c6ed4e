/*
 * Keeps one cached client per region and offers four kinds of work on top of it: a bulk write of
 * changed rows, a delete by query, and reads by offset, by search_after or by scroll. All reads go
 * through search(), which turns a missing index into a null response, and hits(), which turns that
 * null into an empty list. So every read returns nothing, rather than failing, for an index that
 * does not exist yet. The type arguments are accepted and ignored.
 */
package kd.bos.dts.impl.fulltext.access;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.http.HttpHost;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.ApplyException;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.OperationType;

/**
 * The Elasticsearch cluster of a region, through the high-level REST client. The address is the
 * setting dts.es.&lt;region&gt;.url, else dts.es.url (comma separated http://host:port). Document
 * types are gone since Elasticsearch 7, so the type arguments are not used.
 */
public class ESAccess {

	/**
	 * One instance per region key for the life of the JVM; computeIfAbsent builds each one at most
	 * once, even under concurrent first calls.
	 */
	private static final Map<String, ESAccess> instances = new ConcurrentHashMap<>();

	private final String address;

	private final RestHighLevelClient client;

	public static ESAccess get(String region) {
		// ConcurrentHashMap rejects null keys, so a null region is stored under "". Its address
		// then comes from "dts.es..url", else dts.es.url.
		return instances.computeIfAbsent(region == null ? "" : region, ESAccess::new);
	}

	/**
	 * The address setting of a region, null when neither is set.
	 */
	public static String getUrl(String region) {
		// For region "dtslog" this reads dts.es.dtslog.url and only falls back to dts.es.url when
		// the former is absent; a region setting that is present but blank is not replaced by the
		// fallback.
		return System.getProperty("dts.es." + region + ".url", System.getProperty("dts.es.url"));
	}

	private ESAccess(String region) {
		String url = getUrl(region);
		// Throwing here means computeIfAbsent records nothing, so a later get for the same region
		// tries again.
		if (url == null || url.trim().isEmpty()) {
			throw new KDException(DtsErrorCode.dtserror, "no elasticsearch address for region " + region
					+ ", set dts.es." + region + ".url or dts.es.url");
		}
		this.address = url.trim();
		String[] urls = address.split(",");
		HttpHost[] hosts = new HttpHost[urls.length];
		for (int i = 0; i < urls.length; i++) {
			hosts[i] = HttpHost.create(urls[i].trim());
		}
		this.client = new RestHighLevelClient(RestClient.builder(hosts));
	}

	public RestHighLevelClient getClient() {
		return client;
	}

	public String getAddressStr() {
		return address;
	}

	public boolean check() throws IOException {
		return client.ping(RequestOptions.DEFAULT);
	}

	/**
	 * Indexes the inserted and updated rows and deletes the deleted ones in one bulk request. The
	 * keys of the rows that fail come back in an ApplyException.
	 */
	public void applyRows(String indexName, List<RowInfo> rows, String type, Mapper mapper) {
		// preHandle may drop or replace rows; when nothing is left, no request is sent.
		rows = mapper.preHandle(rows);
		if (rows.isEmpty()) {
			return;
		}
		BulkRequest bulk = new BulkRequest();
		// Keys are added in the same order as the requests, so item i of the bulk response maps
		// back to keys.get(i).
		List<Object> keys = new ArrayList<>(rows.size());
		for (RowInfo row : rows) {
			String id = mapper.getKeyId(row);
			DocWriteRequest<?> request;
			// Only a DELETE row removes its document; every other operation type indexes the whole
			// converted row under the same id, replacing any earlier version.
			if (OperationType.DELETE.getName().equals(row.getType())) {
				request = new DeleteRequest(indexName, id);
			} else {
				Map<String, Object> source = new HashMap<>();
				// Column keys are turned into text and values are converted by toEs before
				// indexing.
				mapper.convert2Es(row.getTable(), row).forEach((k, v) -> source.put(String.valueOf(k), toEs(v)));
				request = new IndexRequest(indexName).id(id).source(source);
			}
			bulk.add(request);
			keys.add(row.getKey());
		}
		BulkResponse response;
		try {
			response = client.bulk(bulk, RequestOptions.DEFAULT);
		} catch (Exception e) {
			throw new ApplyException("elasticsearch bulk error: " + e.getMessage(), keys, e);
		}
		// With three rows where only item 1 fails, the exception carries just keys.get(1).
		if (response.hasFailures()) {
			List<Object> failed = new ArrayList<>();
			BulkItemResponse[] items = response.getItems();
			for (int i = 0; i < items.length; i++) {
				if (items[i].isFailed()) {
					failed.add(keys.get(i));
				}
			}
			if (!failed.isEmpty()) {
				throw new ApplyException(response.buildFailureMessage(), failed, null);
			}
		}
	}

	/**
	 * Dates become epoch milliseconds, and text, numbers and booleans pass through unchanged.
	 * Anything else, such as a collection, is stored as its String.valueOf text.
	 */
	private static Object toEs(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
			return v;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		return String.valueOf(v);
	}

	public void deleteByQuery(String indexName, String type, QueryBuilder query) {
		DeleteByQueryRequest request = new DeleteByQueryRequest(indexName);
		request.setQuery(query);
		try {
			client.deleteByQuery(request, RequestOptions.DEFAULT);
		} catch (ElasticsearchStatusException e) {
			if (e.status() != RestStatus.NOT_FOUND) {
				throw e;
			}
		} catch (IOException e) {
			throw new KDException(e, DtsErrorCode.dtserror, "elasticsearch delete by query error");
		}
	}

	/**
	 * The hits from..from+size with the given source fields as text, and "_id".
	 */
	public List<Map<String, String>> query(String indexName, String type, String[] fields, QueryBuilder query, int from,
			int size) {
		// Offset paging, with from as the index of the first hit and size as the maximum count.
		SearchSourceBuilder source = source(fields, query).from(from).size(size);
		return hits(search(new SearchRequest(indexName).source(source)));
	}

	/**
	 * Counts the documents matching a condition "f1='v1' and f2='v2'" (terms, empty for all).
	 */
	public long queryCount(String indexName, String type, String where) {
		BoolQueryBuilder bool = QueryBuilders.boolQuery();
		if (where != null && !where.trim().isEmpty()) {
			// "billno='A1' AND status = 'C'" gives two term conditions, billno=A1 and status=C.
			// The split on AND ignores case and needs whitespace around it, and every part must
			// contain an "=".
			for (String cond : where.split("(?i)\\s+and\\s+")) {
				String[] kv = cond.split("=", 2);
				String value = kv[1].trim();
				// Only a single pair of surrounding single quotes is stripped; unquoted values are
				// used as they are.
				if (value.startsWith("'") && value.endsWith("'")) {
					value = value.substring(1, value.length() - 1);
				}
				bool.must(QueryBuilders.termQuery(kv[0].trim(), value));
			}
		}
		// Size 0 fetches no hits, and trackTotalHits(true) makes the total exact instead of
		// capped.
		SearchSourceBuilder source = new SearchSourceBuilder().query(bool).size(0).trackTotalHits(true);
		SearchResponse response = search(new SearchRequest(indexName).source(source));
		return response == null ? 0 : response.getHits().getTotalHits().value;
	}

	/**
	 * One page of hits in "_id" order, after the "_id" lastSearchAfter (null for the first page).
	 */
	public List<Map<String, String>> querySearchAfter(String indexName, String type, String[] fields,
			QueryBuilder query, Object lastSearchAfter, int size) {
		// Sorting on "_id" gives a stable order for search_after; pass the "_id" of the last row
		// of the previous page, which hits() puts into every row.
		SearchSourceBuilder source = source(fields, query).size(size).sort("_id", SortOrder.ASC);
		if (lastSearchAfter != null) {
			source.searchAfter(new Object[] { lastSearchAfter });
		}
		return hits(search(new SearchRequest(indexName).source(source)));
	}

	/**
	 * Hands all hits to the consumer, batchSize at a time, through a scroll.
	 */
	public void querySearchScroll(String indexName, String type, String[] fields, QueryBuilder query, int batchSize,
			Consumer<List<Map<String, String>>> consumer) {
		// Each scroll call renews the one-minute keep-alive, so handling a single batch in the
		// consumer must finish within that minute.
		TimeValue keepAlive = TimeValue.timeValueMinutes(1);
		SearchResponse response = search(
				new SearchRequest(indexName).source(source(fields, query).size(batchSize)).scroll(keepAlive));
		if (response == null) {
			return;
		}
		// The scroll id can change between responses, so the latest one is kept both for the next
		// call and for clearing.
		String scrollId = response.getScrollId();
		try {
			// The loop stops at the first empty page.
			while (response.getHits().getHits().length > 0) {
				consumer.accept(hits(response));
				response = client.scroll(new SearchScrollRequest(scrollId).scroll(keepAlive), RequestOptions.DEFAULT);
				scrollId = response.getScrollId();
			}
		} catch (IOException e) {
			throw new KDException(e, DtsErrorCode.dtserror, "elasticsearch scroll error");
		} finally {
			// Clearing frees the server-side scroll context early; any failure here is ignored so
			// it cannot hide the outcome of the loop.
			try {
				ClearScrollRequest clear = new ClearScrollRequest();
				clear.addScrollId(scrollId);
				client.clearScroll(clear, RequestOptions.DEFAULT);
			} catch (Exception e) {
				// the scroll expires by itself
			}
		}
	}

	private static SearchSourceBuilder source(String[] fields, QueryBuilder query) {
		// A null query matches all documents, and null fields fetches the whole source.
		SearchSourceBuilder source = new SearchSourceBuilder().query(query == null ? QueryBuilders.matchAllQuery() : query);
		if (fields != null) {
			source.fetchSource(fields, null);
		}
		return source;
	}

	/**
	 * Null when the index does not exist.
	 */
	private SearchResponse search(SearchRequest request) {
		// Returns null on a 404, which hits() and queryCount read as empty. Other status errors
		// propagate, and I/O errors are wrapped.
		try {
			return client.search(request, RequestOptions.DEFAULT);
		} catch (ElasticsearchStatusException e) {
			if (e.status() == RestStatus.NOT_FOUND) {
				return null;
			}
			throw e;
		} catch (IOException e) {
			throw new KDException(e, DtsErrorCode.dtserror, "elasticsearch search error");
		}
	}

	private static List<Map<String, String>> hits(SearchResponse response) {
		List<Map<String, String>> result = new ArrayList<>();
		if (response == null) {
			return result;
		}
		for (SearchHit hit : response.getHits().getHits()) {
			Map<String, String> row = new HashMap<>();
			// Nested objects become their String.valueOf text. "_id" is put last, so it overrides
			// any source field of that name.
			hit.getSourceAsMap().forEach((k, v) -> row.put(k, v == null ? null : String.valueOf(v)));
			row.put("_id", hit.getId());
			result.add(row);
		}
		return result;
	}
}
