/*
 * Lists the states an alarm history record can hold, each with a text code that getValueOf maps
 * back to the constant.
 */
package kd.bos.eye.api.alarm.record.enums;

/**
 * 报警恢复状态
 */
public enum RecordState {

    /**
     * 正常,检查没什么异常
     */
    OK("OK"),
    /**
     * 有报警,还在进行中
     */
    ALARM("ALARM"),
    /**
     * 服务已经重启了
     */
    RESTART("RESTART");

    private String des;
    RecordState(String desc) {
        this.des = desc;
    }

    public String getDesc() {
        return this.des;
    }
    /**
     * Scans every constant; an unknown or null code returns null.
     */
    public static RecordState getValueOf(String des) {
        RecordState[] enumArr = RecordState.values();
        for (RecordState tempenum : enumArr) {
            if (tempenum.des.equals(des))
                return tempenum;
        }
        return null;
    }
}
