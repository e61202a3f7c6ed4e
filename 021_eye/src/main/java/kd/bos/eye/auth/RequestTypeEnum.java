/*
 * Names each user-list and role-list operation with the string code carried in a configuration
 * request. Codes repeat between the two groups (USER_LIST_ADD and ROLE_LIST_ADD are both "0"), so
 * a code picks a constant only within one group.
 */
package kd.bos.eye.auth;

/**
 * 用户、角色配置请求的操作类型
 */
public enum RequestTypeEnum {
    USER_LIST_ADD("0"),
    USER_LIST_EDIT("2"),
    USER_LIST_DELETE("3"),
    USER_LIST_IS_DUPLICATE("4"),
    USER_LIST_INFO("5"),
    USER_LIST_EDIT_PASSWORD("6"),
    ROLE_LIST_ADD("0"),
    ROLE_LIST_VIEW("1"),
    ROLE_LIST_EDIT("2"),
    ROLE_LIST_DELETE("3"),
    ROLE_LIST_IS_DUPLICATE("4");

    private final String requestType;

    RequestTypeEnum(String requestType) {
        this.requestType = requestType;
    }

    public String getRequestType() {
        return requestType;
    }
}
