/*
 * Base for anything sent over the event bus. Each event gets a generated id and the id of the
 * instance that created it. It is Serializable so it can be written to the event store, and it
 * carries the request context captured at publish time.
 */
package kd.bos.xdb.eventbus;

import java.io.Serializable;

import kd.bos.instance.Instance;
import kd.bos.xdb.id.IDUtil;

public abstract class Event implements Serializable {
    private static final long serialVersionUID = 6620724710242280730L;

    private long id;
    private final String instanceId;
    private RequestContextInfo rc;
    /**
     * When true, the dispatcher on the publishing instance skips this event, so only other
     * instances handle it.
     */
    private boolean ignoreConsumeByMySelf=false;

    public Event() {
        id = IDUtil.id();
        instanceId = Instance.getInstanceId();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public boolean isIgnoreConsumeByMySelf() {
        return ignoreConsumeByMySelf;
    }

    public void setIgnoreConsumeByMySelf(boolean ignoreConsumeByMySelf) {
        this.ignoreConsumeByMySelf = ignoreConsumeByMySelf;
    }

    /**
     * Set by the bus on publish and used by it to restore the context around each handler call.
     */
    protected void setRequestContextInfo(RequestContextInfo rc) {
        this.rc = rc;
    }

    protected RequestContextInfo getRequestContextInfo() {
        return this.rc;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
