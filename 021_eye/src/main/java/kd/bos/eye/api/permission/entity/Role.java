/*
 * Plain bean for one monitor role: id, name, resource list and description, all held as Strings
 * with no checks or parsing here.
 */
package kd.bos.eye.api.permission.entity;

/** 监控角色, 表 t_monitor_role 的一行; roleResource 为权限 id 的 JSON 数组 */
public class Role {
    private String id;
    private String roleName;
    /**
     * Kept as the raw JSON text; callers must parse it to get the permission ids.
     */
    private String roleResource;
    private String roleDescription;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleResource() {
        return roleResource;
    }

    public void setRoleResource(String roleResource) {
        this.roleResource = roleResource;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
    }
}
