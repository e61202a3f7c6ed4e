/*
 * Maps database rows to Elasticsearch documents with no renaming: each row becomes a document in
 * an index named es_dts_ plus the table name, under document type doc, keyed by the row's key.
 * Field names pass through unchanged, every table is accepted, and every entity counts as its own
 * main entity. The region, set by the constructor or setRegion, selects which ESAccess instance
 * deleteEntity uses.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.multientity.MultiEntity;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 默认Mapper即把数据库表中的Map数据直接转换为Json
 * 
 */
public class ESDefaultMapper implements Mapper {

  private String region;

  /**
   * Leaves region null until setRegion is called.
   */
  public ESDefaultMapper() {

  }

  public ESDefaultMapper(String region) {
    this.region = region;
  }

  @Override
  public Map<?, ?> convert2Es(String tableName, RowInfo row) {
    Map<String, Object> dataMap = row.getData();
    Map<String, Object> result = new HashMap<>();

    // entityname is written before the row columns are copied, so a column named entityname would
    // replace it.
    result.put("entityname", DataSyncConfigCache.get().getEntityNumberByTableName(row.getTable()));

    dataMap.forEach((k, v) -> {
      result.put(k, v);
    });

    return result;
  }

  @Override
  public String getKeyId(RowInfo row) {
    return String.valueOf(row.getKey());
  }

  @Override
  public boolean checkTable(String tableName) {
    return true;
  }

  @Override
  public String getFieldStoredName(String tableName, String filed) {
    return filed;
  }

  @Override
  public String getIndexName(String table) {
    return "es_dts_" + table;
  }

  @Override
  public String getESDataType() {
    return "doc";
  }

  @Override
  public void setRegion(String region) {
    this.region = region;
  }

  @Override
  public List<RowInfo> preHandle(List<RowInfo> rowInfos) {
    return rowInfos;
  }

  @Override
  public void deleteEntity(String entityNumber) {
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
    boolQueryBuilder.must(QueryBuilders.termQuery("entityname", entityNumber));
    String tableName = DtsUtils.getTableNameByEntityNumber(entityNumber);
    // Deletes this entity's documents by a term match on entityname, first from the base table's
    // index, then from the index for the table name plus _l.
    ESAccess.get(region).deleteByQuery(getIndexName(tableName), getESDataType(), boolQueryBuilder);
    // 多语言
    ESAccess.get(region).deleteByQuery(getIndexName(tableName + "_l"), getESDataType(), boolQueryBuilder);

  }

  @Override
  public MultiEntity getMultiEntity() {
    return new MultiEntity() {
      @Override
      public boolean isMainEntity(String entityNumber) {
        return true;
      }

      @Override
      public String getMainEntityNumber(String entityNumber) {
        return entityNumber;
      }
    };
  }
}
