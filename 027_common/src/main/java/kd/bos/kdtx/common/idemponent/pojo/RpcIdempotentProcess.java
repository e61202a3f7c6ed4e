/*
 * Holds one idempotency record: its key, creation time, the instance that renews it, renewal time,
 * lifetime, result text and execution status. The no-arg constructor and setters let storage code
 * fill it field by field. The full constructor sets every field but result, which stays null until
 * execution completes. equals and hashCode cover all seven fields.
 */
package kd.bos.kdtx.common.idemponent.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class RpcIdempotentProcess implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized identity stable, so adding or removing fields
     * does not change it by itself.
     */
    private static final long serialVersionUID = -2295078862147754463L;
    /** 幂等key*/
    private String            idempotentKey;
    /** 创建时间*/
    private Date              createdTime;
    /** 续约实例标识*/
    private String            renewalInstance;
    /** 续约到什么时间值*/
    private Long              renewalTime;
    /** 存活过期时间*/
    private Long              aliveTime;
    /** 执行结果*/
    private String            result;
    /** 执行状态
     * 0 初始状态
     * 1 成功
     * 2 执行异常
     * */
    private String            executeStatus;

    /**
     * IdempotentDbStorageImpl.get fills only key, status, renewal time and alive time through this
     * constructor, leaving created time, renewal instance and result null.
     */
    public RpcIdempotentProcess() {}

    public RpcIdempotentProcess(String idempotentKey, Date createdTime, String renewalInstance,
                                Long renewalTime, Long aliveTime, String executeStatus) {
        this.idempotentKey   = idempotentKey;
        this.createdTime     = createdTime;
        this.renewalInstance = renewalInstance;
        // The storage code adds renewalTime and aliveTime and compares the sum with
        // System.currentTimeMillis(), so both are milliseconds and their sum is the expiry
        // instant.
        this.renewalTime     = renewalTime;
        this.aliveTime       = aliveTime;
        this.executeStatus   = executeStatus;
    }

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public String getRenewalInstance() {
        return renewalInstance;
    }

    public void setRenewalInstance(String renewalInstance) {
        this.renewalInstance = renewalInstance;
    }

    public Long getRenewalTime() {
        return renewalTime;
    }

    public void setRenewalTime(Long renewalTime) {
        this.renewalTime = renewalTime;
    }

    public Long getAliveTime() {
        return aliveTime;
    }

    public void setAliveTime(Long aliveTime) {
        this.aliveTime = aliveTime;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RpcIdempotentProcess that = (RpcIdempotentProcess) o;
        // Every field takes part, so a record read back by get, which leaves three fields null,
        // does not equal the one that was saved.
        return Objects.equals(idempotentKey, that.idempotentKey) &&
               Objects.equals(createdTime, that.createdTime) &&
               Objects.equals(renewalInstance, that.renewalInstance) &&
               Objects.equals(renewalTime, that.renewalTime) &&
               Objects.equals(aliveTime, that.aliveTime) &&
               Objects.equals(result, that.result) &&
               Objects.equals(executeStatus, that.executeStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idempotentKey, createdTime, renewalInstance, renewalTime, aliveTime,
                result, executeStatus);
    }
}
