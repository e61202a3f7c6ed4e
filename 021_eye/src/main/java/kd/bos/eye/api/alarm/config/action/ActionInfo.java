/*
 * Holds one alarm action as a plain bean for JSON binding: its type, display name, run state, JSON
 * config and whether it is a system default.
 */
package kd.bos.eye.api.alarm.config.action;

/**
 * jsonProperty驼峰的自动映射， 注意
 */
public class ActionInfo {

    /**
     * The no-argument constructor lets JSON binding create the object and fill it through the
     * setters.
     */
    public ActionInfo() {
    }
    public ActionInfo(String actionType, String name) {
        this.actionType = actionType;
        this.name = name;
    }

    //  让告警以ALARM的方式去执行
    private  String state = "ALARM";
    /**
     * Config defaults to an empty JSON object, so an action built from type and name alone still
     * carries valid JSON.
     */
    private  String config = "{}";
    private  String actionType;

    private  String name;
    /**
     * Defaults to true, so the actions that AlarmConfigUtils adds are marked as system defaults
     * unless a setter changes this.
     */
    private boolean  sysDefault = true;

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSysDefault(boolean sysDefault) {
        this.sysDefault = sysDefault;
    }

    public String getActionType() {
        return actionType;
    }

    public String getName() {
        return name;
    }


    public boolean isSysDefault() {
        return sysDefault;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
