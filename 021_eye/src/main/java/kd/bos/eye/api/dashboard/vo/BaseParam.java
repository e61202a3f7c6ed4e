/*
 * Holds an id and a keyword as plain text, both null until set; nothing here checks them or
 * chooses which one a query uses.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * Query by id or keyword.
 */
public class BaseParam {

    private String id;
    private String keyword;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
