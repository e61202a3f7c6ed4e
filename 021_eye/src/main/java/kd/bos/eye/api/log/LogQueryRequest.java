/*
 * Mutable bean filled from the posted request. QueryParamBuilder turns it into the search body,
 * and LogQueryUtils uses datasource and size to pick the sources and cut the merged hits. Fields
 * left unset stay null, false or zero, except size.
 */
package kd.bos.eye.api.log;

import java.util.List;

/**
 * The log and slow-log query posted by the console; time holds begin and end.
 */
public class LogQueryRequest {
    private String appName;
    private String appId;
    private String opKey;
    private String opMethod;
    private String formId;
    private String formName;
    private String className;
    private String methodName;
    private String instanceId;
    private String traceId;
    /**
     * Spelled userID, unlike userId in LogQuery and LogObject; the accessors keep that spelling.
     */
    private String userID;
    private String userName;
    private String tenantId;
    private String accountId;
    /**
     * Level filter as text; nothing here checks it against known level names.
     */
    private String level;
    /**
     * Free-text keyword, kept apart from the per-field filters above.
     */
    private String keyword;
    private String ip;
    private String slowQueryType;
    /** a data source number, or AllDataSourceQuery (LogDatasourceHandler's options) */
    private String datasource;
    /**
     * Primitive boolean: an omitted value reads as false.
     */
    private boolean slowQuery;
    /**
     * Defaults to 100 when the request omits it. When several data sources are searched,
     * LogQueryUtils keeps at most this many merged hits, and a negative value keeps none, e.g.
     * size -5 gives an empty list. With one source, the answer is returned as the source gave it.
     */
    private int size = 100;
    /**
     * Offset of the first hit; zero unless the request sets it.
     */
    private int from;
    /**
     * Cost threshold as a whole number; zero when not set.
     */
    private int cost;
    /**
     * Times as strings in the console's format, begin first and end second. The list itself stays
     * null when the request has none.
     */
    private List<String> time;

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getOpKey() { return opKey; }
    public void setOpKey(String opKey) { this.opKey = opKey; }
    public String getOpMethod() { return opMethod; }
    public void setOpMethod(String opMethod) { this.opMethod = opMethod; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public String getKeyword() { return keyword; }
    public void setKeyword(String keyword) { this.keyword = keyword; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getSlowQueryType() { return slowQueryType; }
    public void setSlowQueryType(String slowQueryType) { this.slowQueryType = slowQueryType; }
    public String getDatasource() { return datasource; }
    public void setDatasource(String datasource) { this.datasource = datasource; }
    public boolean isSlowQuery() { return slowQuery; }
    public void setSlowQuery(boolean slowQuery) { this.slowQuery = slowQuery; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public int getFrom() { return from; }
    public void setFrom(int from) { this.from = from; }
    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }
    public List<String> getTime() { return time; }
    public void setTime(List<String> time) { this.time = time; }
}
