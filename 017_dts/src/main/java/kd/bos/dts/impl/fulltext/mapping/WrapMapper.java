/*
 * Adapts a Mapping to the Mapper interface by forwarding each call, with its arguments and result
 * unchanged, to the wrapped Mapping. It adds no behavior of its own, so conversion, naming, index
 * choice and deletes are all decided by the Mapping.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.dts.es.Mapping;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.multientity.MultiEntity;
import kd.bos.fulltext.MatchProperty;

public class WrapMapper implements Mapper {
  private Mapping mapping;

  /**
   * The Mapping is stored without a null check; with null, each later call throws
   * NullPointerException.
   */
  public WrapMapper(Mapping map) {
    this.mapping = map;
  }

  /**
   * Table filtering, row preprocessing and conversion are all done by the Mapping; their results
   * are not checked here.
   */
  @Override
  public boolean checkTable(String tableName) {
    return this.mapping.checkTable(tableName);
  }

  @Override
  public List<RowInfo> preHandle(List<RowInfo> rowInfos) {
    return this.mapping.preHandle(rowInfos);
  }

  @Override
  public Map<?, ?> convert2Es(String tableName, RowInfo row) {

    return this.mapping.convert2Es(tableName, row);
  }

  @Override
  public String getKeyId(RowInfo row) {
    return this.mapping.getKeyId(row);
  }

  @Override
  public String getESDataType() {
    return this.mapping.getESDataType();
  }

  @Override
  public String getFieldStoredName(String tableName, String filed) {
    return this.mapping.getFieldStoredName(tableName, filed);
  }

  @Override
  public String getIndexName(String table) {
    return this.mapping.getIndexName(table);
  }

  @Override
  public void setRegion(String region) {
    this.mapping.setRegion(region);
  }

  @Override
  public MultiEntity getMultiEntity() {
    return this.mapping.getMultiEntity();
  }

  @Override
  public void deleteEntity(String entityNumber) {
    this.mapping.deleteEntity(entityNumber);
  }

  @Override
  public void deleteEntityFileds(String entityNumber, List<MatchProperty> match) {
    this.mapping.deleteEntityFileds(entityNumber, match);
  }

  @Override
  public void initCreateEntityMeta(String entityNumber, List<MatchProperty> match) {
    this.mapping.initCreateEntityMeta(entityNumber, match);
  }

}
