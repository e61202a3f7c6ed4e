/*
 * Plain holder for one operation-log row; DbOpLogger fills it from the request and session and
 * writes it to T_MONITOR_OPLOG.
 */
package kd.bos.eye.api.oplog;

import java.time.LocalDateTime;

/**
 * 操作日志, 表 T_MONITOR_OPLOG 的一行
 */
public class OpLogEntity {
    /**
     * Zero means no id yet; DbOpLogger then draws a new id for T_MONITOR_OPLOG before the insert.
     */
    private long id;
    private String userName;
    /**
     * A null time is replaced by the time of writing when the row is inserted.
     */
    private LocalDateTime opTime;
    /**
     * Text fields are cut to their column width on insert: user name 36, client IP 45, type 45,
     * object 100 and description 255 characters.
     */
    private String clientIp;
    private String opType;
    private String opObject;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public LocalDateTime getOpTime() {
        return opTime;
    }

    public void setOpTime(LocalDateTime opTime) {
        this.opTime = opTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpObject() {
        return opObject;
    }

    public void setOpObject(String opObject) {
        this.opObject = opObject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
