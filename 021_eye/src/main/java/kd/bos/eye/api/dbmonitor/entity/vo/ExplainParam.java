/*
 * Body of an explain request. Only address, schema and sql need to come from the client, because
 * withLogin overwrites the type and login from the saved record.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * The SQL to explain on the database (schema) of a monitored server.
 */
public class ExplainParam extends MonitorDB {
    private String schema;
    private String sql;

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

}
