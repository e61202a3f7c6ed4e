/*
 * Contract for turning synchronized rows into index documents. Rows can be pre-processed as a
 * batch, then each row is converted to a map with its own key id, under an index name derived from
 * the entity number.
 */
package kd.bos.dts.es;

import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.dts.multientity.MultiEntity;
import kd.bos.fulltext.MatchProperty;

public interface  Mapping {
     List<RowInfo> preHandle(List<RowInfo> rows);

     Map<?, ?> convert2Es(String entityNumber, RowInfo row);

     String getKeyId(RowInfo row);

     String getIndexName(String entityNumber);

     String getESDataType();

     default MultiEntity getMultiEntity() { return null; };

     void setRegion(String region);

     String getFieldStoredName(String entityNumber,String field);

     /**
      * Every table is accepted by default, and the remaining entity hooks default to doing
      * nothing.
      */
     default boolean checkTable(String tableName) {
          return true;
     }

     default void deleteEntity(String entityNumber){}

     default void deleteEntityFileds(String entityNumber, List<MatchProperty> match) {}

     default void initCreateEntityMeta(String entityNumber,List<MatchProperty> match) {}

     default void endInit(String opType, String entityNumber) {};
}
