/*
 * Each call returns a fresh action, so a param set on one never reaches another. Names are
 * case-sensitive; an unknown name throws IllegalArgumentException and null throws
 * NullPointerException from the switch.
 */
package kd.bos.mservice.monitor.action;

/**
 * Makes a new action by name: pause, dump or restart.
 */
public class ActionFactory {

    public static Action getExcutor(String name) {
        switch (name) {
            case "pause":
                return new PauseAction();
            case "dump":
                return new DumpAction();
            case "restart":
                return new RestartAction();
            default:
                throw new IllegalArgumentException("unknown action " + name);
        }
    }
}
