/*
 * Mutable holder for one dashboard's fields, passed whole between callers. No field is checked,
 * parsed or defaulted here, so every String stays null and home stays false until set.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * A dashboard: its layout and widgets (JSON text) and whether it is on the home page.
 */
public class Dashboard {

    private String id;
    private String title;
    private String bgImg;
    /**
     * Layout and widgets are stored as the text they arrive in, so malformed JSON is only found by
     * whoever parses them.
     */
    private String layout;
    private String widgets;
    /**
     * A primitive, so a dashboard built without a call to setHome reads as not on the home page.
     */
    private boolean home;
    private String remark;
    /**
     * Creation and update times are kept as text in whatever form the caller supplies; no format
     * is enforced.
     */
    private String created;
    private String updated;
    private String dashboardStyle;
    private String level;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBgImg() {
        return bgImg;
    }

    public void setBgImg(String bgImg) {
        this.bgImg = bgImg;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getWidgets() {
        return widgets;
    }

    public void setWidgets(String widgets) {
        this.widgets = widgets;
    }

    public boolean isHome() {
        return home;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getDashboardStyle() {
        return dashboardStyle;
    }

    public void setDashboardStyle(String dashboardStyle) {
        this.dashboardStyle = dashboardStyle;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
