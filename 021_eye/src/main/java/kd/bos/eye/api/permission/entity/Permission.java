/*
 * Bean for one node of a permission tree: an id, a display label and nested child permissions of
 * the same type.
 */
package kd.bos.eye.api.permission.entity;

import java.util.ArrayList;
import java.util.List;

/** permission.json 中的一项权限, 子项在 children 中 */
public class Permission {
    private String id;
    private String label;
    /**
     * Starts as an empty list, so a permission built without children still returns a list to walk
     * rather than null, unless setChildren(null) is called.
     */
    private List<Permission> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Permission> getChildren() {
        return children;
    }

    public void setChildren(List<Permission> children) {
        this.children = children;
    }
}
