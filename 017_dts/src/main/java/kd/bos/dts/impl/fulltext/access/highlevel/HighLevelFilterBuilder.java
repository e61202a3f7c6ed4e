/*
 * Turns the generic Filter tree into Elasticsearch query builders. Filter.build calls back into
 * composeBulid for AND/OR nodes and into singleBulid for leaf comparisons, so nested filters
 * become nested bool queries. Each field name is resolved to its stored name through the Mapper
 * before the leaf query is built.
 */
package kd.bos.dts.impl.fulltext.access.highlevel;

import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.nosql.operate.CompareType;
import kd.bos.nosql.operate.Filter;
import kd.bos.nosql.operate.FilterBulider;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class HighLevelFilterBuilder implements FilterBulider<QueryBuilder> {
  private Mapper mapper;
  private String pkField;
  private String tableName;

  public HighLevelFilterBuilder(Mapper mapper, String tableName, String pkField) {
    this.mapper = mapper;
    this.pkField = pkField;
    this.tableName = tableName;
  }

  @Override
  public QueryBuilder composeBulid(CompareType compareType, Filter<QueryBuilder> left,
      Filter<QueryBuilder> right) {
    BoolQueryBuilder query = QueryBuilders.boolQuery();

    // AND puts both children in must clauses and OR puts both in should clauses; any other compare
    // type yields null.
    switch (compareType) {
    case AND:
      return query.must(left.build(this)).must(right.build(this));
    case OR:
      return query.should(left.build(this)).should(right.build(this));
    default:
      break;
    }
    return null;
  }

  @Override
  public QueryBuilder singleBulid(CompareType compareType, String filed, Object value) {
    String _filed = getFiledStoreName(filed);
    BoolQueryBuilder query = QueryBuilders.boolQuery();
    switch (compareType) {
    case EQ:
      return query.must(QueryBuilders.termQuery(_filed, value));
    case NEQ:
      return query.mustNot(QueryBuilders.termQuery(_filed, value));
    case GT:
      return QueryBuilders.rangeQuery(_filed).gt(value);
    case GTE:
      return QueryBuilders.rangeQuery(_filed).gte(value);
    case LT:
      return QueryBuilders.rangeQuery(_filed).lt(value);
    case LTE:
      return QueryBuilders.rangeQuery(_filed).lte(value);
    // IN and NIN require value to be an Object[]; any other type throws ClassCastException at the
    // cast.
    case IN:
      return query.must(QueryBuilders.termsQuery(_filed, (Object[])value));
    case NIN:
      return query.mustNot(QueryBuilders.termsQuery(_filed, (Object[])value));
    default:
      break;
    }
    // Any compare type not handled above falls through to a match query on the stored field name.
    return QueryBuilders.matchQuery(_filed, value);
  }

  private String getFiledStoreName(String filed) {
    // The primary-key field is always queried as pkid_string without asking the mapper; every
    // other field goes through mapper.getFieldStoredName.
    if (this.pkField.equals(filed)) {
      return "pkid_string";
    }
    return mapper.getFieldStoredName(this.tableName, filed);
  }
}
