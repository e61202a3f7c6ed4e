/*
 * A serializable bean of the user's id and name; userId reads 0 and userName null until set.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * The user of the request that began a transaction, kept with it as JSON.
 */
public class TempContextInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private long userId;
    private String userName;

    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
}
