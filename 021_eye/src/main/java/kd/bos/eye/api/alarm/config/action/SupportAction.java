/*
 * Lists the alarm actions that can be configured, each with a Chinese display name and a type
 * code.
 */
package kd.bos.eye.api.alarm.config.action;

//  设置告警的行为
public enum SupportAction {

    //  打印日志
    LOGGER("打印日志", "Logger"),

    //  发送短信
    SMS("发送短信", "Sms"),

    //  发送邮件
    EMAIL("发送邮件", "Email"),

    //  暂停服务
    PAUSESERVICE("暂停服务", "PauseService"),

    //  停止服务
    STOPSERVICE("停止服务", "StopService");
    private String type;

    private String name;

    /**
     * The parameters come as name then type, so LOGGER has name "打印日志" and type "Logger".
     */
    SupportAction(String name, String type) {
        this.name = name;
        this.type = type;
    }


    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
