/*
 * RUNNING during a run; the executor ends it as SUCCEEDED, FAILED or PAUSED.
 */
package kd.bos.xdb.taskgroup.enums;

/**
 * State of a task group run.
 */
public enum State {
	RUNNING, SUCCEEDED, FAILED, PAUSED
}
