/*
 * Base request bean shared by the flow and degrade rule pages. It carries the rule id, the kind of
 * request, the target app and the fields both rule types have; subclasses add their own.
 */
package kd.bos.eye.api.armor.vo;

/**
 * 规则页面的请求: requestType 0 新增, 1 打开页面, 2 修改, 3 删除
 */
public class RuleVo {

    private String id;
    /**
     * A primitive, so a request that omits it reads as 0, the add case in the class comment.
     */
    private int requestType;
    /**
     * 规则下发的应用, default 为全部节点
     */
    private String appName;
    /** 流控与降级规则共有的字段 */
    private String resource;
    private String limitApp;
    /**
     * Boxed like count, so an omitted grade or count stays null rather than 0.
     */
    private Integer grade;
    private Double count;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getLimitApp() {
        return limitApp;
    }

    public void setLimitApp(String limitApp) {
        this.limitApp = limitApp;
    }

    public Integer getGrade() {
        return grade;
    }

    public void setGrade(Integer grade) {
        this.grade = grade;
    }

    public Double getCount() {
        return count;
    }

    public void setCount(Double count) {
        this.count = count;
    }
}
