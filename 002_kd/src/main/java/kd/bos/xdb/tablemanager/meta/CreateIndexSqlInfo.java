/*
 * Holds a generated CREATE INDEX statement together with the name of the index it creates, so
 * callers can run or report each statement by name.
 */
package kd.bos.xdb.tablemanager.meta;

public class CreateIndexSqlInfo {
    private String indexName;
    private String createIndexSql;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }

}
