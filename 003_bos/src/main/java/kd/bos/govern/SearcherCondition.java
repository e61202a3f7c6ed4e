/*
 * Mutable, chainable description of a scroll search handed to
 * StorageExtensionSearcher.queryByScroll. It carries a time range, an index prefix, the fields to
 * return, an Elasticsearch QueryBuilder filter, a sort string, batch and max sizes, and a consumer
 * that receives rows as lists of String-to-String maps. Every withX setter stores its argument and
 * returns this, so a condition is built in one expression. Nothing is validated or defaulted:
 * unset references stay null and unset ints stay 0, leaving their meaning to the searcher.
 */
package kd.bos.govern;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.index.query.QueryBuilder;

public class SearcherCondition {

    private Date from;
    private Date to;
    private String indexPre;
    private String[] fields;
    private QueryBuilder where;
    private String orderby;
    private int batch;
    private Consumer<List<Map<String, String>>> consumer;
    private int maxSize;

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public String getIndexPre() {
        return indexPre;
    }

    public String[] getFields() {
        return fields;
    }

    public QueryBuilder getWhere() {
        return where;
    }

    public int getBatch() {
        return batch;
    }

    public Consumer<List<Map<String, String>>> getConsumer() {
        return consumer;
    }

    public String getOrderby() {
        return orderby;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public SearcherCondition withFrom(Date from) {
        this.from = from;
        return this;
    }

    public SearcherCondition withTo(Date to) {
        this.to = to;
        return this;
    }

    public SearcherCondition withIndexPre(String indexPre) {
        this.indexPre = indexPre;

        return this;
    }

    /**
     * Stores the array itself, so later changes the caller makes to it show through getFields.
     */
    public SearcherCondition withFields(String[] fields) {
        this.fields = fields;
        return this;
    }

    public SearcherCondition withWhere(QueryBuilder where) {
        this.where = where;
        return this;
    }

    public SearcherCondition withOrderby(String orderby) {
        this.orderby = orderby;
        return this;
    }

    public SearcherCondition withBatch(int batch) {
        this.batch = batch;
        return this;
    }

    public SearcherCondition withConsumer(Consumer<List<Map<String, String>>> consumer) {
        this.consumer = consumer;
        return this;
    }

    public SearcherCondition withMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }
}
