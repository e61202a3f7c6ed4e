/*
 * Plain bean for the timeout page. It carries paging and an interface filter for queries, and an
 * app, interface and timeout when saving.
 */
package kd.bos.eye.api.config.vo;

import java.util.Date;

/**
 * 超时设置: 查询(分页, 按接口名过滤)或保存(requestType 2)一个接口的超时时间
 */
public class RpcConfigInfo {

    /**
     * A primitive, so an omitted value reads as 0, a query rather than a save.
     */
    private int requestType;
    /**
     * Defaults apply when the page sends no paging: first page, ten rows.
     */
    private int page = 1;
    private int size = 10;
    private String appId;
    private String apiName;
    /**
     * Held as a string as entered; nothing here parses or checks it.
     */
    private String timeout;
    /**
     * Carried on query results; nothing in this bean sets it.
     */
    private Date updateTime;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
