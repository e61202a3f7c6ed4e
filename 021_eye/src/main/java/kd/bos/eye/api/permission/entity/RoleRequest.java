/*
 * Adds a request type to the role fields, so one posted body carries both the role and the kind of
 * request.
 */
package kd.bos.eye.api.permission.entity;

/** 角色配置请求 */
public class RoleRequest extends Role {
    private String requestType;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
