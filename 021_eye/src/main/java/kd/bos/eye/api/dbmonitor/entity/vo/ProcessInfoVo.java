/*
 * Row filled by the process-list executors and returned as JSON, one per active statement, in the
 * executor's order.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

/**
 * One running statement of a database server's process list.
 */
public class ProcessInfoVo {
    /**
     * pid is read as text whatever the column type, so MySQL ids and PostgreSQL pids share one
     * field.
     */
    private String pid;
    private String user;
    /**
     * The client host on MySQL, client_addr on PostgreSQL.
     */
    private String host;
    private String db;
    /**
     * On MySQL this falls back to the command when the state column is empty.
     */
    private String state;
    /**
     * Seconds the statement has run: MySQL's time column, or on PostgreSQL now minus query_start,
     * 0 when that is null.
     */
    private long time;
    private String sql;
    /**
     * Derived from the SQL text by the executor's parseTraceId.
     */
    private String traceId;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

}
