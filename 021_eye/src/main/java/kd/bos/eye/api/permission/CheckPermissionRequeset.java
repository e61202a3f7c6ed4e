/*
 * Holds the permission name sent in a permission-check request body.
 */
package kd.bos.eye.api.permission;

/** 权限校验请求 */
public class CheckPermissionRequeset {
    private String permission;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
