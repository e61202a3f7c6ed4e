/*
 * Subclasses read param in execute, so withParam must be called first; it returns this for
 * chaining.
 */
package kd.bos.mservice.monitor.action;

/**
 * Something done to this node when an indicator reports ERROR; made by ActionFactory.getExcutor.
 */
public abstract class Action {

    protected ActionParam param;

    public Action withParam(ActionParam param) {
        this.param = param;
        return this;
    }

    public abstract void execute();
}
