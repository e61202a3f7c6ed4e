/*
 * Holds the region and resolves the per-account index names on every call. Property changes go to
 * the "_monitor" index as bulk requests that are refreshed at once. deleteAll also clears that
 * entity's documents from the "_data" index. Bulk failures become KDException, and missing indexes
 * on delete are ignored through ESAccess.deleteByQuery.
 */
package kd.bos.fulltext.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.common.util.CommonUtil;

/**
 * Keeps one document per entity property in the region's "_monitor" index (the metadata that
 * EsConfigMonitor reads) and the entities' documents in its "_data" index.
 */
public class FullTextUpdaterImpl implements FullTextUpdater {

	private final String region;

	public FullTextUpdaterImpl(String region) {
		this.region = region;
	}

	private String monitorIndex() {
		return CommonUtil.getIndexNamePrefix(region) + "_monitor";
	}

	private static String id(String entityNumber, MatchProperty p) {
		// For example "bd_material|t_a|fname|zh_CN". A fixed id makes adding the same property
		// twice overwrite one document, and lets deleteProperty find it again.
		return entityNumber + "|" + p.getTableName() + "|" + p.getFieldName() + "|" + p.getLang();
	}

	@Override
	public void addProperty(String entityNumber, MatchProperty[] properties) {
		// IMMEDIATE refresh makes the change visible to searches as soon as the call returns.
		BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		for (MatchProperty p : properties) {
			Map<String, Object> doc = new HashMap<>();
			doc.put("fpropertyName", p.getPropertyName());
			doc.put("entityName", entityNumber);
			doc.put("tableName", p.getTableName());
			doc.put("fieldName", p.getFieldName());
			doc.put("flang", p.getLang());
			doc.put("fdataType", p.getDataType());
			bulk.add(new IndexRequest(monitorIndex()).id(id(entityNumber, p)).source(doc));
		}
		execute(bulk);
	}

	@Override
	public void deleteProperty(String entityNumber, MatchProperty[] properties) {
		BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		for (MatchProperty p : properties) {
			bulk.add(new DeleteRequest(monitorIndex(), id(entityNumber, p)));
		}
		execute(bulk);
	}

	@Override
	public void deleteAll(String entityNumber) {
		ESAccess access = ESAccess.get(region);
		// The data index is matched on the lower-case field "entityname", the monitor index on
		// "entityName".
		access.deleteByQuery(CommonUtil.getIndexNamePrefix(region) + "_data", null,
				QueryBuilders.termQuery("entityname", entityNumber));
		access.deleteByQuery(monitorIndex(), null, QueryBuilders.termQuery("entityName", entityNumber));
	}

	private void execute(BulkRequest bulk) {
		// An empty properties array sends nothing, since Elasticsearch rejects a bulk request
		// without actions.
		if (bulk.numberOfActions() == 0) {
			return;
		}
		try {
			BulkResponse response = ESAccess.get(region).getClient().bulk(bulk, RequestOptions.DEFAULT);
			if (response.hasFailures()) {
				// One failed item fails the whole call with the combined message, although the
				// other items may already be written.
				throw new KDException(DtsErrorCode.dtserror, response.buildFailureMessage());
			}
		} catch (IOException e) {
			throw new KDException(e, DtsErrorCode.dtserror, "full-text metadata update error");
		}
	}
}
