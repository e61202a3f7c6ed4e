/*
 * Plain bean for one monitor user. Every field is a String and the setters store values as given,
 * with no validation, trimming or format checks.
 */
package kd.bos.eye.api.permission.entity;

/** 监控用户, 表 t_monitor_user 的一行 */
public class User {
    private String id;
    private String userName;
    /**
     * Stored as given; whether it holds plain or processed text depends entirely on the caller.
     */
    private String userPassword;
    /**
     * Kept as a single String, so any mapping to Role rows is done by callers.
     */
    private String userRole;
    private String userSource;
    private String userDescription;
    /**
     * A String, not a date type: no date format is enforced here, and comparing it with the
     * current time is left to callers.
     */
    private String expireDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserSource() {
        return userSource;
    }

    public void setUserSource(String userSource) {
        this.userSource = userSource;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
