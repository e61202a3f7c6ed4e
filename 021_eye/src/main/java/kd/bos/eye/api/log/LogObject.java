/*
 * Flat, read-only view of one log hit. It is filled column by column through the package-private
 * set method, which LogQueryUtils calls with the text of each requested column. Only requested
 * columns are assigned, so fields for the other columns stay null. Subclasses can be created
 * through the supplier that LogQueryUtils accepts.
 */
package kd.bos.eye.api.log;

/**
 * One log entry as stored in Elasticsearch (the tag fields come from logtags.*).
 */
public class LogObject {
    private String appName;
    private String instanceId;
    private String appId;
    private String level;
    private String line;
    private String ip;
    private String className;
    private String methodName;
    private String opKey;
    private String opMethod;
    private String formId;
    private String formName;
    private String message;
    /**
     * message2 and stacktrace2 are separate columns, mapped by name like the rest; this class does
     * not combine them with message or stacktrace.
     */
    private String message2;
    private String stacktrace;
    private String stacktrace2;
    private String time;
    private String traceId;
    private String tenantId;
    private String accountId;
    private String userId;
    private String userName;
    /**
     * cost is kept as text, as are line and time; converting them is up to the reader.
     */
    private String cost;

    /** Sets a field by its column name; the logtags. prefix is dropped. */
    void set(String column, String value) {
        // substring(8) removes exactly the eight characters of logtags., so logtags.userId and
        // userId set the same field. If both are requested, the later column wins.
        switch (column.startsWith("logtags.") ? column.substring(8) : column) {
            case "appName": appName = value; break;
            case "instanceId": instanceId = value; break;
            // Only appId ignores null, so a later null cannot clear a value already set, e.g.
            // logtags.appId with a value followed by an absent appId.
            case "appId": if (value != null) { appId = value; } break;
            case "level": level = value; break;
            case "line": line = value; break;
            case "ip": ip = value; break;
            case "className": className = value; break;
            case "methodName": methodName = value; break;
            case "opKey": opKey = value; break;
            case "opMethod": opMethod = value; break;
            case "formId": formId = value; break;
            case "formName": formName = value; break;
            case "message": message = value; break;
            case "message2": message2 = value; break;
            case "stacktrace": stacktrace = value; break;
            case "stacktrace2": stacktrace2 = value; break;
            case "time": time = value; break;
            case "traceId": traceId = value; break;
            case "tenantId": tenantId = value; break;
            case "accountId": accountId = value; break;
            case "userId": userId = value; break;
            case "userName": userName = value; break;
            case "cost": cost = value; break;
            // Unknown columns are ignored rather than rejected.
            default:
        }
    }

    public String getAppName() { return appName; }
    public String getInstanceId() { return instanceId; }
    public String getAppId() { return appId; }
    public String getLevel() { return level; }
    public String getLine() { return line; }
    public String getIp() { return ip; }
    public String getClassName() { return className; }
    public String getMethodName() { return methodName; }
    public String getOpKey() { return opKey; }
    public String getOpMethod() { return opMethod; }
    public String getFormId() { return formId; }
    public String getFormName() { return formName; }
    public String getMessage() { return message; }
    public String getMessage2() { return message2; }
    public String getStacktrace() { return stacktrace; }
    public String getStacktrace2() { return stacktrace2; }
    public String getTime() { return time; }
    public String getTraceId() { return traceId; }
    public String getTenantId() { return tenantId; }
    public String getAccountId() { return accountId; }
    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getCost() { return cost; }
}
