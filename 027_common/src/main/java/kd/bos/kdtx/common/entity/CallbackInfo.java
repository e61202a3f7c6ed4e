/*
 * A mutable serializable bean of the callback's app id, class name and inner-class flag; the
 * setters store whatever they are given, null included, and innerClass is false until set.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * The callback class that the coordinator calls after a transaction ends.
 */
public class CallbackInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean innerClass;
    private String appId;
    private String className;

    public boolean isInnerClass() { return innerClass; }
    public void setInnerClass(boolean innerClass) { this.innerClass = innerClass; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
}
