/*
 * Holder for one owner-to-dashboard link plus the action to take on it; type only carries the
 * code, and the add-or-remove choice is made by whoever reads it.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * Link of an owner to a dashboard; type 1 adds the link, any other removes it.
 */
public class DashboardRelation {

    private String id;
    private String owner;
    private String dashboardId;
    /**
     * Primitive ints, so an unset sort or type reads as 0, never null.
     */
    private int sort;
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
