/*
 * Per-field spare strategy that MapStrategy creates for each field of a multi-field key. It adds
 * no behavior, so its class tells MapStrategy.shardingIndex which spare strategies to cast and
 * call.
 */
package kd.bos.xdb.sharding.strategy.map;

import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;

final class MapFieldSpareStrategy extends MapSpareStrategy {

  public MapFieldSpareStrategy(
          int fieldIndex,
          String field,
          FieldType fieldType,
          String delim,
          String pattern,
          EqLikeValue eqLikeValue,
          ValueMapper keyMapper,
          MapStrategy mainStrategy) {
    super(fieldIndex, field, fieldType, delim, pattern, eqLikeValue, keyMapper, mainStrategy);
  }
}
